/*
 * Declares an empty class in the example package.
 */
package example;

public class Tool {
}
