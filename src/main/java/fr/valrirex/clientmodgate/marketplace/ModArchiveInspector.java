/*
 * Opens a downloaded mod archive and derives an identity fingerprint from it: the mod IDs it
 * declares, plus one translation key from its English language file for use with the TRANSLATE
 * probe type. analyze first streams the ZIP once through readArchive, which enforces limits on
 * entry count, sizes, names and compression ratio. It keeps only the loader metadata files and the
 * assets/<id>/lang/en_us.json files. Fabric, Quilt and NeoForge metadata then produce Identity
 * records. Language files whose namespace matches one of those IDs produce scored Candidate keys,
 * and the lowest-scoring key becomes the inspection. inspect is the public entry point and fails
 * when IDs were found but no key qualified.
 */
package fr.valrirex.clientmodgate.marketplace;

import fr.valrirex.clientmodgate.config.ProbeType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public final class ModArchiveInspector {
   /**
    * A mod ID is a lowercase letter followed by 1 to 63 lowercase letters, digits, underscores or
    * hyphens, so 2 to 64 characters in total.
    */
   private static final Pattern MOD_ID = Pattern.compile("[a-z][a-z0-9_-]{1,63}");
   /**
    * Group 1 captures the namespace of an English language file and follows the same ID rule.
    */
   private static final Pattern LANGUAGE_FILE = Pattern.compile("assets/([a-z][a-z0-9_-]{1,63})/lang/en_us\\.json");
   private static final Pattern TRANSLATION_KEY = Pattern.compile("[A-Za-z0-9_.:/-]{1,200}");
   /**
    * Captures the body of each [[mods]] table, from its header up to the next line starting with
    * [[ or the end of the text. Multiline mode lets ^ match at each line start, and dotall lets
    * the body span lines.
    */
   private static final Pattern MOD_BLOCK = Pattern.compile("(?ms)^\\s*\\[\\[mods]]\\s*(.*?)(?=^\\s*\\[\\[|\\z)");
   /**
    * Group 1 is the quote character, and the backreference demands the same closing quote; an
    * optional trailing # comment is allowed. IDs here are not lowercased, so an uppercase modId is
    * simply not matched.
    */
   private static final Pattern MOD_ID_TOML = Pattern.compile("(?m)^\\s*modId\\s*=\\s*([\"'])([a-z][a-z0-9_-]{1,63})\\1\\s*(?:#.*)?$");
   private static final Pattern DISPLAY_NAME_TOML = Pattern.compile(
      "(?m)^\\s*displayName\\s*=\\s*([\"'])([^\\r\\n\"']{1,256})\\1\\s*(?:#.*)?$"
   );

   /**
    * Throws NO_RELIABLE_FINGERPRINT when no language key qualified, even though the IDs were
    * found; those IDs alone are available through analyze.
    */
   public ModArchiveInspection inspect(Path archive, MarketplaceSettings settings) throws MarketplaceException {
      return this.analyze(archive, settings).requireInspection();
   }

   ModArchiveInspector.ArchiveAnalysis analyze(Path archive, MarketplaceSettings settings) throws MarketplaceException {
      // NOFOLLOW_LINKS makes a symbolic link fail this check instead of being followed.
      if (!Files.isRegularFile(archive, LinkOption.NOFOLLOW_LINKS)) {
         throw new MarketplaceException(MarketplaceError.INVALID_ARCHIVE, "Downloaded file is not a regular file.");
      } else {
         Map<String, byte[]> relevant = readArchive(archive, settings);
         List<ModArchiveInspector.Identity> identities = new ArrayList<>();
         parseFabric(relevant.get("fabric.mod.json"), identities);
         parseQuilt(relevant.get("quilt.mod.json"), identities);
         // Both TOML file names are parsed and labelled NeoForge. An ID declared in both collapses
         // in the distinct step below only when its display name also matches.
         parseNeoForge(relevant.get("META-INF/neoforge.mods.toml"), "NeoForge", identities);
         parseNeoForge(relevant.get("META-INF/mods.toml"), "NeoForge", identities);
         // distinct uses record equality on ID, display name and loader, so one ID seen under two
         // loaders stays as two identities.
         identities = identities.stream().distinct().toList();
         if (identities.isEmpty()) {
            throw new MarketplaceException(
               MarketplaceError.NO_RELIABLE_FINGERPRINT, "No supported Fabric or NeoForge metadata was found in this file."
            );
         } else {
            // Every ID already passed the MOD_ID rule when it was extracted, so the filter keeps
            // them all. Sorting makes the list independent of which metadata file was read first.
            List<String> aliases = identities.stream().map(ModArchiveInspector.Identity::id).filter(MOD_ID.asMatchPredicate()).distinct().sorted().toList();
            List<ModArchiveInspector.Candidate> candidates = new ArrayList<>();

            // Only language files whose namespace equals a declared ID contribute; other
            // namespaces are ignored.
            for (Map.Entry<String, byte[]> entry : relevant.entrySet()) {
               Matcher matcher = LANGUAGE_FILE.matcher(entry.getKey());
               if (matcher.matches()) {
                  String namespace = matcher.group(1);
                  List<ModArchiveInspector.Identity> owners = identities.stream().filter(identity -> identity.id().equals(namespace)).toList();
                  if (!owners.isEmpty()) {
                     parseLanguageFile(entry.getValue(), namespace, owners, candidates);
                  }
               }
            }

            if (candidates.isEmpty()) {
               return new ModArchiveInspector.ArchiveAnalysis(aliases, Optional.empty());
            } else {
               // The lowest score wins, then the shorter key, then alphabetical order, so the
               // choice is deterministic. For example key.mymod.open (score 0) beats
               // item.mymod.gear (score 10) whatever their lengths.
               ModArchiveInspector.Candidate selected = candidates.stream()
                  .sorted(
                     Comparator.comparingInt(ModArchiveInspector.Candidate::score)
                        .thenComparingInt(candidate -> candidate.key().length())
                        .thenComparing(ModArchiveInspector.Candidate::key)
                  )
                  .findFirst()
                  .orElseThrow();
               // When the identities span more than one loader name, for example Fabric plus
               // Quilt, the result is labelled Multi-loader instead of taking the loader of the
               // selected owner.
               String loader = identities.stream().map(ModArchiveInspector.Identity::loader).distinct().count() > 1L
                  ? "Multi-loader"
                  : selected.owner().loader();
               return new ModArchiveInspector.ArchiveAnalysis(
                  aliases,
                  Optional.of(
                     new ModArchiveInspection(
                        selected.owner().id(),
                        selected.owner().displayName(),
                        loader,
                        selected.key(),
                        ProbeType.TRANSLATE,
                        aliases
                     )
                  )
               );
            }
         }
      }
   }

   /**
    * Streams the archive in one pass and returns the kept entries by name, in archive order. Sizes
    * are counted from the bytes actually read rather than taken from headers. Every file entry is
    * drained even when it is not kept, so the totals cover the whole archive.
    */
   private static Map<String, byte[]> readArchive(Path archive, MarketplaceSettings settings) throws MarketplaceException {
      Map<String, byte[]> relevant = new LinkedHashMap<>();
      Set<String> names = new HashSet<>();
      long totalExpanded = 0L;
      int count = 0;
      boolean sawEntry = false;

      try (
         InputStream file = Files.newInputStream(archive, LinkOption.NOFOLLOW_LINKS);
         ZipInputStream zip = new ZipInputStream(file, StandardCharsets.UTF_8);
      ) {
         while (true) {
            // getNextEntry returns null at the end of the archive, and at once for a file that is
            // not a ZIP; sawEntry tells the two apart afterwards.
            ZipEntry entry = zip.getNextEntry();
            if (entry == null) {
               break;
            }

            sawEntry = true;
            if (++count > settings.maxArchiveEntries()) {
               throw invalid("The mod archive contains too many files.");
            }

            String name = validateEntryName(entry.getName());
            // An exact duplicate name is refused, so a later entry cannot silently replace a
            // metadata file that was already kept.
            if (!names.add(name)) {
               throw invalid("The mod archive contains duplicate file names.");
            }

            boolean retain;
            if (entry.isDirectory()) {
               zip.closeEntry();
            } else {
               // The declared size allows an early rejection. It is -1 when the header does not
               // state it, which passes this test and leaves the limit to the streaming checks
               // below.
               long declared = entry.getSize();
               if (declared > settings.maxEntryBytes()) {
                  throw invalid("A file inside the mod archive exceeds the safety limit.");
               }

               retain = isRelevant(name);
               ByteArrayOutputStream kept = retain ? new ByteArrayOutputStream() : null;
               long entryBytes = 0L;
               byte[] buffer = new byte[16384];

               int read;
               while ((read = zip.read(buffer)) >= 0) {
                  entryBytes += read;
                  totalExpanded += read;
                  // Checked after every buffer, so reading stops at most one 16 KiB buffer past
                  // either limit.
                  if (entryBytes > settings.maxEntryBytes()) {
                     throw invalid("A file inside the mod archive exceeds the safety limit.");
                  }

                  if (totalExpanded > settings.maxExpandedBytes()) {
                     throw invalid("The expanded mod archive exceeds the safety limit.");
                  }

                  if (retain) {
                     kept.write(buffer, 0, read);
                  }
               }

               long compressed = entry.getCompressedSize();
               // Applies only to entries over 1 MiB with a positive compressed size. For example 2
               // MiB expanded from 8 KiB gives a ratio of 256 and is refused, while the same data
               // from 16 KiB gives 128 and passes.
               if (entryBytes > 1048576L && compressed > 0L && entryBytes / compressed > 200L) {
                  throw invalid("The mod archive has an unsafe compression ratio.");
               }

               if (retain) {
                  relevant.put(name, kept.toByteArray());
               }

               zip.closeEntry();
            }
         }
      } catch (MarketplaceException exception) {
         throw exception;
      } catch (ZipException exception) {
         throw new MarketplaceException(MarketplaceError.INVALID_ARCHIVE, "The downloaded file is not a valid mod archive.", exception);
      } catch (IOException exception) {
         throw new MarketplaceException(MarketplaceError.INVALID_ARCHIVE, "The downloaded mod archive could not be inspected.", exception);
      }

      if (!sawEntry) {
         throw invalid("The downloaded file is empty or is not a ZIP/JAR archive.");
      } else {
         return relevant;
      }
   }

   /**
    * Accepts only relative forward-slash names of at most 512 characters, with no NUL, no
    * drive-letter prefix such as C:, and no . or .. segment. split with limit -1 keeps trailing
    * empty segments. Empty segments from doubled slashes are not refused.
    */
   private static String validateEntryName(String name) throws MarketplaceException {
      if (name != null && !name.isBlank() && name.length() <= 512 && !name.startsWith("/") && !name.contains("\\") && name.indexOf(0) < 0) {
         if (name.matches("^[A-Za-z]:.*")) {
            throw invalid("The mod archive contains an unsafe file name.");
         } else {
            for (String segment : name.split("/", -1)) {
               if (segment.equals("..") || segment.equals(".")) {
                  throw invalid("The mod archive contains an unsafe file path.");
               }
            }

            return name;
         }
      } else {
         throw invalid("The mod archive contains an unsafe file name.");
      }
   }

   /**
    * Only these exact paths and the English language files are kept in memory; every other entry
    * is read and discarded.
    */
   private static boolean isRelevant(String name) {
      return name.equals("fabric.mod.json")
         || name.equals("quilt.mod.json")
         || name.equals("META-INF/neoforge.mods.toml")
         || name.equals("META-INF/mods.toml")
         || LANGUAGE_FILE.matcher(name).matches();
   }

   /**
    * A missing file (null bytes) contributes nothing, but a file that is present without a valid
    * id fails the whole analysis. IDs listed under provides become extra identities that share the
    * main display name. Invalid entries there are skipped rather than refused.
    */
   private static void parseFabric(byte[] bytes, List<ModArchiveInspector.Identity> identities) throws MarketplaceException {
      if (bytes != null) {
         Map<String, Object> root = parseObject(bytes, "fabric.mod.json");
         String id = validModId(root.get("id"));
         if (id == null) {
            throw invalid("fabric.mod.json does not contain a valid mod ID.");
         } else {
            String name = cleanDisplayName(MiniJson.optionalString(root.get("name"), id), id);
            identities.add(new ModArchiveInspector.Identity(id, name, "Fabric"));
            Object provides = root.get("provides");
            if (provides instanceof List<?> list) {
               for (Object value : list) {
                  id = validModId(value);
                  if (id != null) {
                     identities.add(new ModArchiveInspector.Identity(id, name, "Fabric"));
                  }
               }
            }
         }
      }
   }

   /**
    * The ID comes from quilt_loader.id. The display name comes from quilt_loader.metadata.name
    * only when metadata is an object; otherwise the ID is reused.
    */
   private static void parseQuilt(byte[] bytes, List<ModArchiveInspector.Identity> identities) throws MarketplaceException {
      if (bytes != null) {
         Map<String, Object> root = parseObject(bytes, "quilt.mod.json");
         Object loaderValue = root.get("quilt_loader");
         if (!(loaderValue instanceof Map)) {
            throw invalid("quilt.mod.json does not contain quilt_loader metadata.");
         } else {
            Map<String, Object> loader = MiniJson.object(loaderValue, "quilt_loader");
            String id = validModId(loader.get("id"));
            if (id == null) {
               throw invalid("quilt.mod.json does not contain a valid mod ID.");
            } else {
               String name = id;
               Object metadataValue = loader.get("metadata");
               if (metadataValue instanceof Map) {
                  Map<String, Object> metadata = MiniJson.object(metadataValue, "quilt_loader.metadata");
                  name = cleanDisplayName(MiniJson.optionalString(metadata.get("name"), id), id);
               }

               identities.add(new ModArchiveInspector.Identity(id, name, "Quilt"));
            }
         }
      }
   }

   /**
    * Each [[mods]] table yields at most one identity, taken from its first modId line. A table
    * without a matching modId is skipped, not refused. The loader label comes from the caller.
    */
   private static void parseNeoForge(byte[] bytes, String loader, List<ModArchiveInspector.Identity> identities) throws MarketplaceException {
      if (bytes != null) {
         String toml = decodeUtf8(bytes, "NeoForge metadata");
         Matcher blocks = MOD_BLOCK.matcher(toml);

         while (blocks.find()) {
            String block = blocks.group(1);
            Matcher idMatcher = MOD_ID_TOML.matcher(block);
            if (idMatcher.find()) {
               String id = idMatcher.group(2);
               Matcher nameMatcher = DISPLAY_NAME_TOML.matcher(block);
               String name = nameMatcher.find() ? cleanDisplayName(nameMatcher.group(2), id) : id;
               identities.add(new ModArchiveInspector.Identity(id, name, loader));
            }
         }
      }
   }

   /**
    * All keys are credited to the first owner. When several loaders declare the same ID, that
    * owner follows identity order: Fabric, then Quilt, then NeoForge. A translation qualifies only
    * when its value is a non-blank string of at most 2048 characters that differs from the key.
    * The key must also use only the allowed characters and contain the namespace as a whole
    * dot-separated token.
    */
   private static void parseLanguageFile(byte[] bytes, String namespace, List<ModArchiveInspector.Identity> owners, List<ModArchiveInspector.Candidate> candidates) throws MarketplaceException {
      Map<String, Object> translations = parseObject(bytes, "language file");
      ModArchiveInspector.Identity owner = owners.getFirst();

      for (Map.Entry<String, Object> translation : translations.entrySet()) {
         String key = translation.getKey();
         if (!(translation.getValue() instanceof String value)
            || value.isBlank()
            || value.equals(key)
            || value.length() > 2048
            || !TRANSLATION_KEY.matcher(key).matches()
            || !containsNamespaceToken(key, namespace)) {
            continue;
         }

         candidates.add(new ModArchiveInspector.Candidate(owner, key, keyScore(key, namespace)));
      }
   }

   /**
    * MiniJson reports REMOTE_RESPONSE errors. Here they are rewrapped as INVALID_ARCHIVE with the
    * file named, and a root that is not an object is refused the same way.
    */
   private static Map<String, Object> parseObject(byte[] bytes, String description) throws MarketplaceException {
      String json = decodeUtf8(bytes, description);

      try {
         return MiniJson.object(MiniJson.parse(json), description);
      } catch (MarketplaceException exception) {
         throw new MarketplaceException(MarketplaceError.INVALID_ARCHIVE, "Invalid " + description + " in the downloaded mod.", exception);
      }
   }

   /**
    * REPORT makes malformed or unmappable bytes fail instead of being silently replaced.
    */
   private static String decodeUtf8(byte[] bytes, String description) throws MarketplaceException {
      try {
         return StandardCharsets.UTF_8
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString();
      } catch (CharacterCodingException exception) {
         throw new MarketplaceException(MarketplaceError.INVALID_ARCHIVE, description + " is not valid UTF-8.", exception);
      }
   }

   /**
    * Lowercases with the root locale before matching, so MyMod becomes mymod. A non-string, or an
    * ID that still breaks the MOD_ID rule, gives null.
    */
   private static String validModId(Object value) {
      if (value instanceof String raw) {
         String id = raw.toLowerCase(Locale.ROOT);
         return MOD_ID.matcher(id).matches() ? id : null;
      } else {
         return null;
      }
   }

   /**
    * Strips surrounding whitespace. It falls back to the ID for a null or blank value, one over
    * 256 characters, or one containing ${.
    */
   private static String cleanDisplayName(String value, String fallback) {
      String stripped = value == null ? "" : value.strip();
      return !stripped.isBlank() && stripped.length() <= 256 && !stripped.contains("${") ? stripped : fallback;
   }

   /**
    * For namespace mymod, the keys mymod, item.mymod.gear, mymod.title and config.mymod match, but
    * item.mymodx.gear does not, because the namespace must be a whole token.
    */
   private static boolean containsNamespaceToken(String key, String namespace) {
      return key.equals(namespace)
         || key.startsWith(namespace + ".")
         || key.endsWith("." + namespace)
         || key.contains("." + namespace + ".");
   }

   /**
    * analyze prefers lower scores: a key.<ns>. prefix gives 0, item 10, block 20, gui.<ns>. or a
    * bare <ns>. prefix 30, and anything else 50. Only the key is lowercased; this is enough
    * because namespaces come from a lowercase-only pattern.
    */
   private static int keyScore(String key, String namespace) {
      String lower = key.toLowerCase(Locale.ROOT);
      if (lower.startsWith("key." + namespace + ".")) {
         return 0;
      } else if (lower.startsWith("item." + namespace + ".")) {
         return 10;
      } else if (lower.startsWith("block." + namespace + ".")) {
         return 20;
      } else {
         return !lower.startsWith("gui." + namespace + ".") && !lower.startsWith(namespace + ".") ? 50 : 30;
      }
   }

   private static MarketplaceException invalid(String message) {
      return new MarketplaceException(MarketplaceError.INVALID_ARCHIVE, message);
   }

   /**
    * One qualifying translation key, its owning identity and its score, where lower is better.
    */
   private record Candidate(ModArchiveInspector.Identity owner, String key, int score) {
   }

   /**
    * Equality over all three fields drives the distinct step in analyze.
    */
   private record Identity(String id, String displayName, String loader) {
   }

   /**
    * Result of analyze: the sorted mod IDs, which are copied into an unmodifiable list and must
    * not be empty, plus an inspection that is present only when a key qualified.
    */
   record ArchiveAnalysis(List<String> modIds, Optional<ModArchiveInspection> inspection) {
      ArchiveAnalysis {
         modIds = List.copyOf(Objects.requireNonNull(modIds, "modIds"));
         if (modIds.isEmpty()) {
            throw new IllegalArgumentException("modIds must not be empty");
         }

         inspection = Objects.requireNonNull(inspection, "inspection");
      }

      /**
       * An archive that declares IDs but has no qualifying translation key ends here with
       * NO_RELIABLE_FINGERPRINT.
       */
      ModArchiveInspection requireInspection() throws MarketplaceException {
         if (this.inspection.isPresent()) {
            return this.inspection.get();
         } else {
            throw new MarketplaceException(
               MarketplaceError.NO_RELIABLE_FINGERPRINT, "The mod does not expose a reliable standard client signature."
            );
         }
      }
   }
}
