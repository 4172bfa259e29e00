/*
 * Indents every line by four spaces, one prefix at the start and one after each newline, so "a\nb"
 * becomes "    a\n    b".
 */
package rs.lib.core.text;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class TextIndenter {
   public static final TextIndenter instance = new TextIndenter();

   private TextIndenter() {
   }

   public final String indent(String textIn) {
      Intrinsics.checkParameterIsNotNull(textIn, "textIn");
      return "    " + (new Regex("\\n")).replace((CharSequence)textIn, "\n    ");
   }
}
