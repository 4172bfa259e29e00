/*
 * Abstract holder for six independent TextFormat slots, each with a plain getter and setter and no
 * link to the others; StageView keeps an instance as its owner, and update is empty for subclasses
 * to fill in.
 */
package rs.lib.view;

import rs.lib.stage.text.TextFormat;

public abstract class SignalSlots {
	/**
	 * All six slots start null and no code in this class fills them, so each getter may return
	 * null until a caller or subclass sets that slot.
	 */
	private TextFormat firstSlot;
	private TextFormat secondSlot;
	private TextFormat thirdSlot;
	private TextFormat fourthSlot;
	private TextFormat fifthSlot;
	private TextFormat sixthSlot;
	
	   public final void setFirstSlot(TextFormat firstSlot) {
	      this.firstSlot = firstSlot;
	   }

	   public final TextFormat getFirstSlot() {
	      return this.firstSlot;
	   }

	   public final void setSecondSlot(TextFormat secondSlot) {
	      this.secondSlot = secondSlot;
	   }

	   public final TextFormat getSecondSlot() {
	      return this.secondSlot;
	   }

	   public final void setThirdSlot(TextFormat thirdSlot) {
	      this.thirdSlot = thirdSlot;
	   }

	   public final TextFormat getThirdSlot() {
	      return this.thirdSlot;
	   }

	   public final void setFourthSlot(TextFormat fourthSlot) {
	      this.fourthSlot = fourthSlot;
	   }

	   public final TextFormat getFourthSlot() {
	      return this.fourthSlot;
	   }

	   public final void setFifthSlot(TextFormat fifthSlot) {
	      this.fifthSlot = fifthSlot;
	   }

	   public final TextFormat getFifthSlot() {
	      return this.fifthSlot;
	   }

	   public final void setSixthSlot(TextFormat sixthSlot) {
	      this.sixthSlot = sixthSlot;
	   }

	   public final TextFormat getSixthSlot() {
	      return this.sixthSlot;
	   }

	   /**
	    * Does nothing here; subclasses override it to act on the slots.
	    */
	   public void update() {
	   }

	
}
