/*
 * Prints the greeting returned by Lib, which is "hello".
 */
package example;

public class App {
  public static void main(String[] args) {
    System.out.println(Lib.greeting());
  }
}
