package de.melbedor.cachemonitor.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import de.velvonia.log.Log;

/**
 * Dateizugriffe der Konfiguration: lesen, Format erkennen, atomar schreiben, Sicherungskopien.
 */
final class ConfigFile {

  private static final Log LOG = Log.get(ConfigFile.class);

  /** Inhaltsformat einer Konfigurationsdatei. */
  enum Format { JSON, LEGACY_XML, UNKNOWN }

  private ConfigFile() {
  }

  /** Die ganze Datei als UTF-8-Text. */
  static String readText(final File file) throws IOException {
    return Files.readString(file.toPath(), StandardCharsets.UTF_8);
  }

  /** Nach dem ersten Zeichen ausser Leerraum und BOM: '{' ist JSON, '<' das alte XML. */
  static Format detect(final String text) {
    for (int i = 0; text != null && i < text.length(); i++) {
      final char c = text.charAt(i);
      if (c == '\uFEFF' || Character.isWhitespace(c)) {
        continue;
      }
      return c == '{' ? Format.JSON : c == '<' ? Format.LEGACY_XML : Format.UNKNOWN;
    }
    return Format.UNKNOWN;
  }

  /** {@code config.json} -> {@code config_backup.json}. */
  static File backupFileFor(final File file) {
    final String name = file.getName();
    final int dot = name.lastIndexOf('.');
    final String backup = dot < 0 ? name + "_backup" : name.substring(0, dot) + "_backup" + name.substring(dot);
    return new File(file.getAbsoluteFile().getParentFile(), backup);
  }

  /** Kopiert eine vorhandene, nicht leere Datei auf ihre Sicherungskopie; ein Fehler wird nur protokolliert. */
  static void backupExisting(final File file) {
    if (file == null || !file.isFile() || file.length() == 0L) {
      return;
    }
    try {
      Files.copy(file.toPath(), backupFileFor(file).toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (final IOException e) {
      LOG.warn("Sicherungskopie von {} konnte nicht angelegt werden.", file.getAbsolutePath(), e);
    }
  }

  static void writeAtomically(final File file, final String text) throws IOException {
    writeAtomically(file, text, true);
  }

  /**
   * Schreibt in eine Temporaerdatei im selben Ordner und ersetzt das Ziel dann in einem Schritt.
   *
   * @param sync die Temporaerdatei vor dem Ersetzen auf den Datentraeger zwingen
   */
  static void writeAtomically(final File file, final String text, final boolean sync) throws IOException {
    final File target = file.getAbsoluteFile();
    target.getParentFile().mkdirs();
    final File temp = File.createTempFile(target.getName(), ".tmp", target.getParentFile());
    try {
      Files.writeString(temp.toPath(), text, StandardCharsets.UTF_8);
      if (sync) {
        try (FileChannel channel = FileChannel.open(temp.toPath(), StandardOpenOption.WRITE)) {
          channel.force(true);
        }
      }
      Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } finally {
      Files.deleteIfExists(temp.toPath());
    }
  }

  /** Beginnt die Datei mit der Kennung eines Java-Objektstroms (0xACED)? */
  static boolean isJavaSerialized(final File file) throws IOException {
    try (InputStream in = new FileInputStream(file)) {
      return in.read() == 0xAC && in.read() == 0xED;
    }
  }
}
