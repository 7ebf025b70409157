/*
 * Immutable value pairing a file path with the extension and optional classifier it is recorded
 * under.
 */
package io.takari.maven.plugins.pgp;

import java.nio.file.Path;

public class SignedFile {

  private final Path file;
  private final String extension;
  /**
   * Stays null when the two-argument constructor is used.
   */
  private final String classifier;

  public SignedFile(Path file, String extension) {
    this(file, extension, null);
  }

  public SignedFile(Path file, String extension, String classifier) {
    this.file = file;
    this.extension = extension;
    this.classifier = classifier;
  }

  public Path file() {
    return file;
  }

  public String extension() {
    return extension;
  }

  public String classifier() {
    return classifier;
  }

  @Override
  public String toString() {
    // A null classifier prints as classifier='null', quoted like a real value.
    return "SignedFile{" +
        "file=" + file +
        ", extension='" + extension + '\'' +
        ", classifier='" + classifier + '\'' +
        '}';
  }
}
