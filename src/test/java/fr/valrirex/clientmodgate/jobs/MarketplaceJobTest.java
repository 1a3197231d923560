/*
 * Exercises the marketplace subcommands and screens against test marketplaces, one server start
 * per test. startWith stops the server, writes config/marketplaces.yml from the bundled resource
 * with text replacements and an optional CurseForge key, then starts again, so it comes before any
 * command in a test. Results are read from printed lines and from the rule files the plug-in
 * writes into the plugins folder, which ruleFiles lists sorted. importable copies archives into
 * the imports folder that the local-file commands read.
 */
package fr.valrirex.clientmodgate.jobs;

import static fr.valrirex.clientmodgate.jobs.JobTexts.caps;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrirex.clientmodgate.StandInJobTest;
import fr.valrirex.clientmodgate.StandInMarketplaceExtension;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The marketplace against the stand-in Modrinth and CurseForge, from the console and from the
 * screens: status, browse, install (one project or a page), uninstall and local imports, each
 * turning a mod into a rule.
 */
class MarketplaceJobTest extends StandInJobTest {

    /**
     * The reason given when an install is refused because a project has no usable client
     * signature; like other source messages it is expected without caps.
     */
    private static final String NO_FINGERPRINT = "The mod does not expose a reliable standard client signature.";

    /**
     * Without a key only CurseForge is unavailable, and a CurseForge request fails with the same
     * reason. Restarting with the key makes it ready.
     */
    @Test
    void statusShowsEachSourceAndCurseForgeNeedsAKey() throws IOException {
        startWith(false);
        run("cmg dl");
        // Proper names and error details are expected as given; only the plug-in's own wording
        // goes through caps.
        await("Modrinth" + caps(": ready"));
        await("CurseForge" + caps(": unavailable (") + "CurseForge API key is not configured.)");
        await(caps("Local files: ready"));
        run("cmg cf");
        // Even a bare "cmg cf" reports the missing key as a failed request instead of listing
        // anything.
        await(caps("Request failed: ") + "CurseForge API key is not configured.");

        // startWith restarts the server, so this second status reflects the rewritten file.
        startWith(true);
        run("cmg dl");
        await("CurseForge" + caps(": ready"));
    }

    @Test
    void browseListsPagesWithInstalledMarkAndRejectsBadInput() throws IOException {
        // Replacing "page-size: 28" with "page-size: 2" makes pages of two projects, so the Fabric
        // search spreads over two pages: Mossy Minimap and Lantern Ledger on page 1, Tidewatch on
        // page 2.
        startWith(true, "page-size: 28", "page-size: 2");
        // Installing Mossy Minimap first gives the listing an installed project to mark.
        run("cmg dl modrinth install Mm9sKd3v");
        await("Mossy Minimap" + caps(" is installed and blocked."));

        run("cmg mr search 1 fabric");
        await("Modrinth" + caps(", page 1, loader ") + "fabric" + caps(", search: "));
        await("Mm9sKd3v - Mossy Minimap" + caps(" (91544 downloads, installed)"));
        await("Ln4tRq8x - Lantern Ledger" + caps(" (48210 downloads)"));
        await(caps("More projects on the next page."));
        run("cmg mr search 2 fabric");
        await("Tw8gYb4r - Tidewatch" + caps(" (8800 downloads)"));
        await(caps("This is the last page."));
        // The mark goes only to an installed project; Lantern Ledger is listed but was not
        // installed here.
        assertFalse(printed("Lantern Ledger" + caps(" (48210 downloads, installed)")));

        run("cmg cf search 1 neoforge zoom");
        await("CurseForge" + caps(", page 1, loader ") + "neoforge" + caps(", search: ") + "zoom");
        await("910107 - Cinder Zoom" + caps(" (19350 downloads)"));

        // Pages start at 1, so 0 is refused. "forge" is not among any, fabric and neoforge, so the
        // loader check refuses it.
        run("cmg mr search 0 fabric");
        await(caps("The page must be a number from 1 up."));
        run("cmg mr install Ln4tRq8x forge");
        await(caps("Unknown loader. Use any, fabric or neoforge."));
    }

    @Test
    void installWritesBlockingRuleOnceAndRefusesModWithoutFingerprint() throws IOException {
        startWith(true);
        run("cmg dl modrinth install Ln4tRq8x");
        await("Lantern Ledger" + caps(" is installed and blocked."));
        // The rule file is named after the project and holds the id, a BLOCK policy and the mod's
        // key binding, which is what bob's join below is matched on.
        final String rule = Files.readString(rules().resolve("lantern-ledger.cmg"));
        assertTrue(rule.contains("id: mr_4c6e347452713878") && rule.contains("policy: BLOCK")
                && rule.contains("key: key.lanternledger.open"), rule);
        // bob sends only that key binding and is kicked naming the mod, so the rule is in force
        // right after install, with no reload run by the test.
        run("join bob keys=key.lanternledger.open");
        await("[bob kicked]", caps("Mod: Lantern Ledger"));

        // Installing the same project again is reported as done already and writes no second file.
        run("cmg dl modrinth install Ln4tRq8x");
        await("Lantern Ledger" + caps(" is already installed."));
        // CurseForge lists this file without a URL: it is looked up through download-url.
        run("cmg dl cf install 910105");
        await("Ember HUD" + caps(" is installed and blocked."));
        // Qs2nHf6t exposes no client signature, so the install fails with NO_FINGERPRINT.
        run("cmg dl modrinth install Qs2nHf6t");
        await(caps("Install failed: ") + NO_FINGERPRINT);
        // Exactly two sorted names remain, so the refused install left no file behind.
        assertEquals(List.of("ember-hud.cmg", "lantern-ledger.cmg"), ruleFiles());
    }

    @Test
    void installAllInstallsThePageAndSkipsWhatCannotBeInstalled() throws IOException {
        startWith(false);
        run("cmg dl modrinth install-all 1 any the");
        // Page 1 of the "the" search, any loader, yields three installs and one skip, and each
        // install gets its own rule file named after the project.
        await(caps("Batch done: 3 installed, 1 skipped."));
        assertEquals(List.of("brass-compass.cmg", "lantern-ledger.cmg", "tidewatch.cmg"), ruleFiles());
        // "mr all" runs the same batch; with Lantern Ledger already installed by the first batch,
        // the "lantern" page has nothing left to do.
        run("cmg dl mr all 1 any lantern");
        await(caps("Nothing left to install on this page."));
    }

    @Test
    void uninstallRemovesOnlyTheGeneratedRule() throws IOException {
        startWith(false);
        run("cmg dl modrinth install Ln4tRq8x");
        await("Lantern Ledger" + caps(" is installed and blocked."));
        // The uninstall deletes the generated lantern-ledger.cmg, leaving the folder empty.
        run("cmg dl uninstall modrinth Ln4tRq8x");
        await("Lantern Ledger" + caps(" was removed."));
        assertEquals(List.of(), ruleFiles());
        // The reload after the removal still holds every bundled rule.
        final List<String> reloads = server.output().lines().stream()
                .filter(line -> line.contains("Configuration reloaded")).toList();
        // The last "Configuration reloaded" log line after the removal must still count the 38
        // bundled rules, so uninstalling touched only the file it wrote.
        assertTrue(reloads.getLast().contains(": 38 installed mods"), reloads::toString);
        run("cmg mr search 1 any lantern");
        // The listing drops the installed mark once the rule is gone.
        await("Ln4tRq8x - Lantern Ledger" + caps(" (48210 downloads)"));
        run("cmg dl uninstall mr Ln4tRq8x");
        // A second uninstall, through the "mr" form, finds no rule and names the project id.
        await(caps("No installed rule for ") + "Ln4tRq8x.");
    }

    @Test
    void localImportListsTheFolderAndImportsOneJar() throws IOException {
        // Lowering max-archive-bytes from 67108864 to 1048576 (1 MiB) makes a 1048577-byte file,
        // one byte over, an oversized archive.
        startWith(false, "max-archive-bytes: 67108864", "max-archive-bytes: 1048576");
        final Path cinder = importable("cinder-zoom-1.5.0.jar");
        Files.write(cinder.resolveSibling("huge.jar"), new byte[1048577]);
        run("cmg dl local");
        await(caps("Files in the imports folder: 2"));
        // Sizes are listed in bytes, so the expected text uses the real size of the copied
        // archive.
        await("cinder-zoom-1.5.0.jar" + caps(" (" + Files.size(cinder) + " bytes)"));
        await("huge.jar" + caps(" (1048577 bytes, too large)"));

        run("cmg dl local import cinder-zoom-1.5.0.jar");
        await("Cinder Zoom" + caps(" is imported and blocked."));
        final List<String> files = ruleFiles();
        // A local import writes one rule file whose name starts with "local_", unlike marketplace
        // installs named after the project.
        assertTrue(files.size() == 1 && files.getFirst().startsWith("local_"), files::toString);
        final String rule = Files.readString(rules().resolve(files.getFirst()));
        assertTrue(rule.contains("policy: BLOCK") && rule.contains("key: key.cinderzoom."), rule);
        run("cmg dl local import huge.jar");
        // The oversized file is refused by its size, and a name absent from the folder is refused
        // separately.
        await(caps("Import failed: ") + "The selected archive exceeds the configured size limit.");
        run("cmg dl local import gone.jar");
        await(caps("Import failed: ") + "The selected archive no longer exists.");
    }

    @Test
    void menuSearchInstallAndUninstallByClicks() throws IOException {
        startWith(false);
        joinChecked("admin op");
        run("as admin cmg dl");
        // Slot 19 opens browsing. Slot 25 is a gray dye because a source needs an API key and none
        // is set in this test.
        await("[admin inventory]   19: ENDER_EYE", caps("Browse mods"));
        await("[admin inventory]   25: GRAY_DYE", caps("An API key is needed for this source"));
        run("click admin 19");
        await("[admin inventory]   16: ENCHANTED_BOOK", caps("Tidewatch"));
        // Slot 46 opens the search dialog; the submitted query and loader come back on the item in
        // slot 4.
        run("click admin 46");
        await("[admin dialog]", caps("Search projects"));
        run("dialog admin query=lantern loader=fabric");
        await("[admin inventory]    4: ENDER_EYE", caps("Search: lantern"), caps("Loader Fabric"));

        // Clicking the project in slot 10 installs it. Slot 47 reports the result, and slot 10
        // turns into a chest that offers removal.
        run("click admin 10");
        await("[admin inventory]   47: LIME_DYE", caps("Lantern Ledger is now blocked."));
        await("[admin inventory]   10: CHEST", caps("Installed: click to remove Lantern Ledger"));
        assertEquals(List.of("lantern-ledger.cmg"), ruleFiles());
        // Removal asks first: a second click on slot 10 opens a confirm screen, and only slot 20
        // deletes the rule file.
        run("click admin 10");
        await("[admin inventory]   20: RED_CONCRETE", caps("Confirm"));
        run("click admin 20");
        await("[admin inventory]   47: LIME_DYE", caps("Lantern Ledger was removed."));
        assertEquals(List.of(), ruleFiles());
    }

    @Test
    void localImportsScreenImportsByClick() throws IOException {
        startWith(false);
        importable("cinder-zoom-1.5.0.jar");
        joinChecked("admin op");
        run("as admin cmg dl");
        // Slot 22 of the marketplace screen opens the imports list, where the copied jar sits in
        // slot 10.
        run("click admin 22");
        await("[admin inventory]   10: WRITABLE_BOOK", caps("cinder-zoom-1.5.0.jar"), caps("Click to import"));

        run("click admin 10");
        // A single click imports it; on this screen the result is read from slot 50.
        await("[admin inventory]   50:", caps("Cinder Zoom is now blocked."));
        assertEquals(1, ruleFiles().size());
    }

    /** Copies a jar of the stand-in's catalog into the local imports folder. */
    private Path importable(final String fileName) throws IOException {
        // The imports folder is created when missing. Files.copy refuses an existing target, so
        // each file name can be placed once per test. The returned path is used for sizes and
        // sibling files.
        final Path imports = Files.createDirectories(dataFolder().resolve("imports"));
        return Files.copy(StandInMarketplaceExtension.archive(fileName), imports.resolve(fileName));
    }

    private Path rules() {
        // Generated installs and local imports both write their rule files here.
        return dataFolder().resolve("plugins");
    }

    private List<String> ruleFiles() throws IOException {
        // Before any install the folder may not exist, and Files.list would throw; an empty list
        // keeps comparisons uniform.
        if (!Files.isDirectory(rules())) {
            return List.of();
        }
        // Files.list holds a directory handle, so the stream is closed by try-with-resources.
        // Sorting gives a stable order for list equality.
        try (Stream<Path> files = Files.list(rules())) {
            return files.map(path -> path.getFileName().toString()).sorted().toList();
        }
    }

    /**
     * Starts (again) with short join waits and the bundled marketplaces.yml, its CurseForge key
     * set or not, after the replacements (pairs: bundled text, new text).
     */
    private void startWith(final boolean curseForgeKey, final String... replacements) throws IOException {
        // Stopping first lets the new marketplaces.yml be in place before the plug-in reads it on
        // start.
        stop();
        final Path config = Files.createDirectories(dataFolder().resolve("config"));
        String marketplaces = resource("marketplaces.yml", replacements);
        if (curseForgeKey) {
            // The key replaces the empty api-key value of the bundled file, after the replacement
            // pairs are applied.
            marketplaces = marketplaces.replace("api-key: \"\"",
                    "api-key: \"" + StandInMarketplaceExtension.CURSEFORGE_API_KEY + '"');
        }
        Files.writeString(config.resolve("marketplaces.yml"), marketplaces);
        startQuickly();
    }
}
