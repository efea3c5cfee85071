package de.melbedor.cachemonitor.config;

import de.velvonia.log.Log;
import de.velvonia.mgr.PasswordUnreadableException;
import de.velvonia.mgr.PasswordVault;

import java.util.UUID;

/**
 * Ein gespeicherter KI-Anbieter - Art, Name, Modell, Adresse und API-Schluessel.
 *
 * <p>Der API-Schluessel wird ueber {@link PasswordVault} versiegelt abgelegt, nie im
 * Klartext; steht kein Schluesselschutz zur Verfuegung, wird er nicht gespeichert.
 */
public final class AiProvider {

   private static final Log LOG = Log.get(AiProvider.class);

   /** Die Art des Anbieters. */
   public static enum Type {
      /** Anthropic (Claude). */
      ANTHROPIC,
      /** OpenAI. */
      OPENAI,
      /** Azure OpenAI. */
      AZURE_OPENAI,
      /** Ein sonstiger Anbieter mit frei gewaehlter Adresse. */
      CUSTOM
   }

   /** Die Art zum Namen (ohne Gross-/Kleinschreibung); unbekannte oder fehlende Namen ergeben {@link Type#CUSTOM}. */
   public static Type typeOf(String name) {
      if (name != null) {
         for (final Type type : Type.values()) {
            // The name is trimmed and compared ignoring case, so " openai " gives OPENAI. Null,
            // blank or unknown names give CUSTOM instead of failing.
            if (type.name().equalsIgnoreCase(name.trim())) {
               return type;
            }
         }
      }
      return Type.CUSTOM;
   }

   /** Das voreingestellte Modell. */
   public static final String DEFAULT_MODEL = "claude-sonnet-5";

   private String id;

   private Type type = Type.ANTHROPIC;

   private String label = "";

   private String model = AiProvider.DEFAULT_MODEL;

   private String baseUrl = "";

   /** Versiegelter Schluessel-Wert ({@link #apiKeyScheme}) - niemals der Klartext. */
   private String apiKey;

   private String apiKeyScheme;

   /**
    * Eindeutige Kennung dieser Definition - fehlt sie, wird beim ersten Abruf eine neue
    * erzeugt.
    */
   public final synchronized String getId() {
      // A blank id counts as missing. The generated UUID is stored, so later calls return the same
      // value. The method is synchronized so that two first calls at the same moment cannot hand
      // out two different ids.
      if (this.id == null || this.id.isBlank()) {
         this.id = UUID.randomUUID().toString();
      }
      return this.id;
   }

   final void setId(String id) {
      // Blank ids are stored as null so that getId creates a fresh one instead of returning an
      // empty id.
      this.id = id == null || id.isBlank() ? null : id.trim();
   }

   public final Type getType() {
      return this.type;
   }

   public final void setType(Type type) {
      // Null falls back to ANTHROPIC, the field's default, so the type is never null.
      this.type = type == null ? Type.ANTHROPIC : type;
   }

   /** Der Anzeigename des Anbieters. */
   public final String getLabel() {
      return this.label;
   }

   public final void setLabel(String label) {
      this.label = label == null ? "" : label;
   }

   public final String getModel() {
      return this.model;
   }

   public final void setModel(String model) {
      this.model = model == null ? "" : model;
   }

   public final String getBaseUrl() {
      return this.baseUrl;
   }

   public final void setBaseUrl(String baseUrl) {
      this.baseUrl = baseUrl == null ? "" : baseUrl;
   }

   /**
    * Legt den Schluessel DPAPI-geschuetzt ab - ohne Schluesselschutz wird er nicht gespeichert.
    * Ein leerer oder fehlender Schluessel loescht den hinterlegten.
    */
   public final void storeApiKey(String key) {
      if (key == null || key.isEmpty()) {
         this.clearApiKey();
         return;
      }
      // Without key protection the call throws before anything is changed, so the key is never
      // kept unsealed and any previously stored key stays in place.
      if (!PasswordVault.isAvailable()) {
         throw new IllegalStateException("Auf diesem System steht kein Schluesselschutz zur Verfuegung "
               + "(Windows DPAPI nicht ansprechbar) - der API-Schluessel wird bewusst nicht gespeichert.");
      }
      // The sealed value and its scheme are always set together, because readApiKey passes both to
      // PasswordVault.open.
      this.apiKey = PasswordVault.seal(key);
      this.apiKeyScheme = "dpapi-v1";
   }

   public final void clearApiKey() {
      this.apiKey = null;
      this.apiKeyScheme = null;
   }

   public final boolean hasApiKey() {
      return this.apiKey != null && !this.apiKey.isEmpty();
   }

   /**
    * Oeffnet den Schluessel fuer den Klartext-Gebrauch im Speicher. {@code null}, wenn keiner
    * hinterlegt ist; ist er auf diesem Rechner/Konto nicht lesbar, wird die
    * {@link PasswordUnreadableException} mit dem Namen des Anbieters weitergereicht.
    */
   public final String readApiKey() {
      if (this.apiKey == null || this.apiKey.isEmpty()) {
         return null;
      }
      try {
         return PasswordVault.open(this.apiKey, this.apiKeyScheme);
      } catch (final PasswordUnreadableException e) {
         // The label is attached so the error can name the provider whose key must be entered
         // again.
         throw e.withConnectionName(this.label);
      }
   }

   /**
    * Ob ein Schluessel hinterlegt ist, der sich auf diesem Rechner/Konto nicht oeffnen
    * laesst und daher erneut eingegeben werden muss.
    */
   public final boolean isApiKeyUnreadable() {
      if (this.apiKey == null || this.apiKey.isEmpty()) {
         return false;
      }
      try {
         // The opened key is thrown away. Only whether opening fails matters here, and exceptions
         // other than PasswordUnreadableException pass through.
         PasswordVault.open(this.apiKey, this.apiKeyScheme);
         return false;
      } catch (final PasswordUnreadableException e) {
         LOG.debug("Gespeicherter Schluessel des KI-Anbieters '{}' ist auf diesem Rechner/Konto nicht lesbar.", this.label, e);
         return true;
      }
   }

   // ------------------------------------------------------------- Zugriff fuer die Konfigurationsdatei

   final String getApiKeyValue() {
      return this.apiKey;
   }

   final void setApiKeyValue(String apiKey) {
      // An empty value is stored as null so that hasApiKey and readApiKey treat it as absent.
      this.apiKey = apiKey == null || apiKey.isEmpty() ? null : apiKey;
   }

   final String getApiKeyScheme() {
      return this.apiKeyScheme;
   }

   final void setApiKeyScheme(String scheme) {
      this.apiKeyScheme = scheme == null || scheme.isBlank() ? null : scheme.trim();
   }
}
