/*
 * Checked exception that parseIntent throws when content cannot be opened.
 */
package yo.activity;

public class InvalidInputException extends Exception {

    public InvalidInputException(String string) {
        super(string);
    }

}
