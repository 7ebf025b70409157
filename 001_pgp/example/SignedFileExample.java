import io.takari.maven.plugins.pgp.SignedFile;

import java.nio.file.Paths;

// Describes a main jar and its sources jar to sign, and prints both.
public class SignedFileExample {
  public static void main(String[] args) {
    System.out.println(new SignedFile(Paths.get("target/demo-1.0.jar"), "jar"));
    System.out.println(new SignedFile(Paths.get("target/demo-1.0-sources.jar"), "jar", "sources"));
  }
}
