/*
 * Checks that SignedFile's text form lists file, extension and classifier, and that the
 * two-argument constructor prints the classifier as 'null'.
 */
package io.takari.maven.plugins.pgp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class SignedFileTest {

  @Test
  void printsTheClassifierOrNull() {
    assertEquals("SignedFile{file=a.jar, extension='jar', classifier='sources'}",
        new SignedFile(Paths.get("a.jar"), "jar", "sources").toString());
    assertEquals("SignedFile{file=a.jar, extension='jar', classifier='null'}",
        new SignedFile(Paths.get("a.jar"), "jar").toString());
  }
}
