/*
 * Supplies the fixed greeting text that App prints.
 */
package example;

public class Lib {
  public static String greeting() {
    return "hello";
  }
}
