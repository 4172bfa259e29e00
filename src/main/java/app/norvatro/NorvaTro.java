/*
 * Simulates one ball moving inside the owner game's area. Each update applies gravity with
 * speed-dependent drag to the vertical velocity and moves the ball. It reports the ball as lost
 * once it drops past the bottom edge, reflects it off the side walls, and tests it against the
 * owner's shoe. A falling ball that hits the shoe reports a goal, is pushed back to the shoe's
 * surface, and gets new velocities and spin from the contact geometry. Position and spin are then
 * copied to the view, and scale eases toward any target set by setTargetScale.
 */
package app.norvatro;

import rs.lib.display.Point2;
import rs.lib.gl.sprite.Sprite;
import rs.lib.texture.TexturedShape;
import rs.lib.util.FloatFormat;

public class NorvaTro {

	private float scale = 0;
	/**
	 * -1 means no scale animation is running; update resets it to -1 once the target is reached.
	 */
	private float targetScale = -1;
	/**
	 * Scale change per millisecond of frame time.
	 */
	private float scaleSpeed = -1;
	private float baseSize = 0;

	private float x = 0;
	private float y = 0;
	
	private float vx = 0;
	private float vy = 0;
	
	private float ax = 0;
	private float ay = 0;
	
	private float spin = 0;
	
	private float mass = 1;
	
	private Point2 anchor = new Point2();
	
	private TexturedShape view;
	private FootballGame owner;
	
	public NorvaTro(FootballGame owner, TexturedShape image2d) {
		this.view = image2d;
		this.owner = owner;
	}
	
	public void update(long deltaMillis) {
		
		float deltaSec = deltaMillis / 1000f;
		float g = 9.8f;
		
		//drag, growing with the square of vy and opposing the vertical motion
	    float w = mass * g;
	    float k = 0.02f;
	    // Drag grows with vy squared: with mass 1 and vy 5, w is 9.8 and d is 0.02 * 25 * 9.8 =
	    // 4.9.
	    float d = k * (vy * vy) * w;
	    if (vy > 0) d = -d;
	    
	    // Positive y points down, so a ball falling at vy 5 gets ay 4.9, while one rising at vy -5
	    // gets ay 14.7.
	    ay = (w + d) / mass;
		
		
		this.vx += (this.ax * deltaSec);
		this.vy += (this.ay * deltaSec);
		
		float scale = owner.scale;
		
		// Velocities are scaled by 200 and by the owner's scale: vx 1 over a 16 ms frame at scale
		// 1 moves 3.2 units.
		this.x += (this.vx * deltaSec) * 200 * scale;
		this.y += (this.vy * deltaSec) * 200 * scale;
		
		
		FootballGame area = owner;
		float bottom = area.getY() + area.getHeight();
		// this.scale acts as the ball's radius, so the ball counts as lost only once its top edge
		// has passed the bottom; the rest of the update still runs.
		if (this.y - this.scale > bottom) {
			owner.onBallLost(this);
		}

		ScoreCounter counter = owner.scoreCounter;
		if (this.x - this.scale < area.getX()) {
			// Putting x back inside the wall stops the ball from being reflected again on the next
			// frame.
			this.x = area.getX() + this.scale;
			this.vx = -this.vx;
			if (this.vx < counter.minSpeed) this.vx = counter.minSpeed;
			
		} else if (this.x + this.scale > area.getX() + area.getWidth()) {
			this.x = area.getX() + area.getWidth() - this.scale;
			if (this.vx < counter.minSpeed) this.vx = counter.minSpeed;
			this.vx = -this.vx;
		}
		
		bounceOffFoot();
		
		view.setX(x);
		view.setY(y);
		view.setRotation(view.getRotation() + spin);
		
		if (targetScale != -1) {
			// Step size is per millisecond: at 0.02 and a 16 ms frame, growing from 10 to 20 takes
			// about 32 frames, then snaps to exactly 20.
			float targetScaleDiff = scaleSpeed * deltaMillis;
			if (targetScale > this.scale) {
				float newScale = this.scale + targetScaleDiff;
				setScale(newScale);
				if (this.scale >= targetScale) {
					setScale(targetScale);
					targetScale = -1;
				}
			} else {
				float newScale = this.scale - targetScaleDiff;
				setScale(newScale);
				if (this.scale <= targetScale) {
					setScale(targetScale);
					targetScale = -1;
				}
			}
		}
	}
	
	public void bounceOffFoot() {
		ScoreCounter counter = owner.scoreCounter;
		
		Shoe shoe = owner.shoe;
		float R = (shoe.radius + scale);
		float dx = this.x - shoe.getX();
		float dy = this.y - shoe.getY();
		float d = (float)Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
		float kval = d - R; //distance of the ball from the shoe circle surface
		//if the falling ball is within the surface, move it back to the surface and kick it
		if (kval < 0) {
			// Only a falling ball is kicked, so a ball already rising through the shoe scores no
			// second goal.
			if (vy > 0) {
				owner.onGoal();
				
				// Moves the ball out along the line from the shoe center: with R 40 and d 30, kval
				// is -10 and the ball ends 40 from the center.
				this.x = this.x - (kval * dx) / d;
				this.y = this.y - (kval * dy) / d;
				dx = this.x - shoe.getX();
				dy = this.y - shoe.getY();
				d = (float)Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
				
				float cosBallImpactAngle; 
			    float cosFootImpactAngle;
			    
			    /*clamp to avoid looking at positive side
			     * of y axis which could cause reverse side 
			     * of ball to bounce off foot*/
			    
			    if (dy > 0) {
			    	dy = 0;
			    }
			    
			    // Horizontal share of the contact direction; it later sets the sideways speed.
			    cosBallImpactAngle = dx / d;
			    cosFootImpactAngle = (-dy) / d;
			    
			    
			    float maxVelocity = 1;
				if (cosFootImpactAngle < 0) {
					throw new Error("cosFootImpactAngle < 0");
				}
				
				float newVy = maxVelocity * counter.kickPower;
				
				double footSpeed = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
				
				// Negative y is up, so a shoe not rising faster than 0.5 counts as a gentle shove
				// and may get the random boost.
				boolean isGentleShove = shoe.getVelocity().getY() > -0.5f;
				
				// Trace: vy 3 is raised to 4, times 1.2 gives 4.8, then times kickPower; speeds of
				// 5 or more skip this scaling.
				if (vy < 4) {
					vy = 4;
				}
				
				if (Math.abs(vy) < 5) {
					double incVy = vy * 1.2;
					vy = (float)incVy;
					if (isGentleShove) {
						if (counter.randomChance > Math.random()) {
							vy *= counter.randomBoost;
						}
					}
					
					vy *= newVy;
				} 
				
				// A ball whose center is below the shoe center leaves at a fixed 8, overriding the
				// speeds above.
				if (this.y > shoe.getY()) {
					vy = 8;
				}
				
				// The speed becomes upward motion, and adding the shoe's vertical velocity makes a
				// rising shoe kick harder.
				vy = -vy;
				
				vy += shoe.getVelocity().getY();
				playKickSound(vy);
				
				// With |cos| 0.5 and impactDecay 2 this is 1 - e^-1, about 0.63, signed by the
				// side of the shoe the ball hit.
				float expatVal = (float)(1 - Math.exp(- Math.abs(cosBallImpactAngle) * counter.impactDecay));
				
				if (cosBallImpactAngle < 0) {
					expatVal = -expatVal;
				}
				this.vx = (float)(expatVal * counter.spinScale + counter.spinRandomness * (Math.random() - 0.5));
				updateRotation();			
				
			}
		}
	}

	private void updateRotation() {
		// 40 degrees of spin per update for each unit of vx: vx 1 gives about 0.698 radians.
		double degVx = 1 * 40 * this.vx;
		this.spin = (float)(degVx * Math.PI / 180.0);
		
	}
	
	private void playKickSound(float kickSpeed) {
		// |kickSpeed| 5.5 maps to 0.4 in the 0.1 to 0.7 range, giving volume 8.
		float vol = FloatFormat.mapRange(Math.abs(kickSpeed), 4, 7, 0.1f, 0.7f) * 20;
		
		owner.playSound("soccer_kick", vol, x);
	}
	
	public void setX(float x) {
		this.x = x;
		view.setX(x);
	}

	public void setY(float y) {
		this.y = y;
		view.setY(y);
	}

	public void setScale(float newScale) {
		if (this.scale == newScale) return;
		this.scale = newScale;
		// baseSize must be set through setBaseSize first; the view's scale factor is the radius
		// divided by it.
		float baseScale = this.scale / this.baseSize;
		view.setScaleX(baseScale);
		view.setScaleY(baseScale);
	}
	
	public void setBaseSize(float size) {
		this.baseSize = size;
	}

	public float getBaseSize() {
		return this.baseSize;
	}
	
	public void reset() {
	}

	public void setTargetScale(float scale) {
		// A factor of 2 with baseSize 30 targets 60; NaN targets baseSize itself.
		this.targetScale = !Float.isNaN(scale) ? this.baseSize * scale : this.baseSize;
		this.scaleSpeed = 0.02f;
	}

	public TexturedShape getView() {
		return view;
	}
	

}
