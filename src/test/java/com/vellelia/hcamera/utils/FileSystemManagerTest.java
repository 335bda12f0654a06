/*
 * Checks two FileSystemManager operations on temporary files: zip extraction that must not write
 * outside its target, and asset copying that must leave nothing behind when it fails. zip writes
 * an archive whose entries hold their own names as content. The extraction test runs both
 * overloads, one with an explicit destination and one extracting beside the zip. Each must return
 * the path of the top folder Set with a trailing slash, and neither may create the files that
 * escape.
 */
package com.vellelia.hcamera.utils;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileSystemManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The file name is fixed to pack.zip, so TemporaryFolder.newFile throws if this helper runs
     * twice in one test.
     */
    private File zip(String... names) throws Exception {
        File zip = tmp.newFile("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return zip;
    }

    /** Entries whose path leaves the target folder are skipped, in both forms of the call. */
    @Test
    public void refusesEntriesLeavingTheTarget() throws Exception {
        // One entry climbs out directly and one climbs out through Set/.., leaving Set/ok.png as
        // the only entry that stays inside.
        File zip = zip("../evil.png", "Set/../../evil2.png", "Set/ok.png");
        File dest = new File(tmp.getRoot(), "out/frames");

        String top = FileSystemManager.extractZipFile(zip.getPath(), dest.getPath(), false);

        assertEquals(dest.getPath() + "/Set/", top);
        assertTrue(new File(dest, "Set/ok.png").isFile());
        assertFalse(new File(tmp.getRoot(), "out/evil.png").exists());
        assertFalse(new File(tmp.getRoot(), "out/evil2.png").exists());

        // The two-argument form extracts beside the zip, so the zip is moved into its own folder
        // first; the escaping entries would then land in the temp root.
        File inner = new File(tmp.getRoot(), "in");
        inner.mkdirs();
        File moved = new File(inner, "pack.zip");
        assertTrue(zip.renameTo(moved));
        assertEquals(inner.getPath() + "/Set/", FileSystemManager.extractZipFile(moved.getPath(), false));
        assertFalse(new File(tmp.getRoot(), "evil.png").exists());
        assertFalse(new File(tmp.getRoot(), "evil2.png").exists());
    }

    /** A copy that fails leaves no file that the next call would take for the copied asset. */
    @Test
    public void failedAssetCopyLeavesNoFile() {
        Context ctx = RuntimeEnvironment.getApplication();
        String dest = tmp.getRoot().getPath() + "/media";
        // missing.zip is not among the assets, so the copy fails and null is returned on both
        // calls.
        assertNull(FileSystemManager.moveFileFromAssets(ctx, "missing.zip", dest));
        assertNull(FileSystemManager.moveFileFromAssets(ctx, "missing.zip", dest));
        assertFalse(new File(dest, "missing.zip").exists());
    }
}
