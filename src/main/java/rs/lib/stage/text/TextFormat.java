/*
 * Holds a font name and a size, exposed through getters only. The constructor rejects a null font
 * name, and the field default of 22 is overwritten by the size argument at once, so it never shows
 * through.
 */
package rs.lib.stage.text;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TextFormat {
   public static final TextFormat.Companion Companion = new TextFormat.Companion((DefaultConstructorMarker)null);
   private int size;
   private String fontName;

   public final String getFontName() {
      return this.fontName;
   }

   public final int getSize() {
      return this.size;
   }

   public TextFormat(String fontName, int size) {
      Intrinsics.checkParameterIsNotNull(fontName, "fontName");
      this.size = 22;
      this.fontName = fontName;
      this.size = size;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
