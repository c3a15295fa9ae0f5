/*
 * Exercises the Files helpers on real files in a JUnit temporary folder: text writes and partial
 * reads, traces, copy, move, delete, timestamps, folder cleanup, listings, serialization, and the
 * storage and bitmap helpers. Failures are expected as plain values such as false, "", 0 or a bare
 * Object, not as exceptions.
 */
package Library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Files as a caller uses it, on files in a temporary folder. Robolectric because Files logs through android.util.Log. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Names may hold subfolders, as in "sub/a.txt", and the tests expect FileWrite to create the
     * missing parents.
     */
    private String path(String name) {
        return folder.getRoot().getPath() + "/" + name;
    }

    private String root() {
        return folder.getRoot().getPath() + "/";
    }

    @Test
    public void textFiles() {
        String file = path("sub/a.txt");
        Files.FileWrite(file, "café €uro");
        // é is expected back unchanged, while € comes back as a question mark.
        assertEquals("café ?uro", Files.FileLoad(file));
        Files.FileWrite(file, "abc");
        assertEquals("abc", Files.FileLoad(file));

        // Offset -1 appends and a non-negative offset overwrites from that position ("abcdef" with
        // "XY" at 1 gives "aXYdef"), while -2 replaces the whole file.
        Files.FileWrite(file, -1, "def");
        assertEquals("abcdef", Files.FileLoad(file));
        Files.FileWrite(file, 1, "XY");
        assertEquals("aXYdef", Files.FileLoad(file));
        Files.FileWrite(file, -2, "gh");
        assertEquals("gh", Files.FileLoad(file));

        Files.FileWrite(file, "0123456789");
        StringBuilder error = new StringBuilder();
        // The numbers are start and length: 2 and 3 give "234", a length past the end is clipped
        // (7 and 20 give "789"), and a start at the end gives "" with no error text.
        assertEquals("234", Files.FileLoad(file, 2, 3, error));
        assertEquals("789", Files.FileLoad(file, 7, 20, error));
        assertEquals("", Files.FileLoad(file, 10, 5, error));
        assertEquals("", error.toString());
        assertEquals("", Files.FileLoad(path("missing.txt"), 0, 5, error));
        // Only the missing file fills the error text.
        assertEquals("File doesn't exist.", error.toString());

        String trace = path("trace.log");
        Files.Trace(trace, "one");
        Files.TraceError(trace, "two");
        // Each line is the time of day to the millisecond, a space and the text, ended by CRLF.
        assertTrue(Files.FileLoad(trace).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} one\r\n\\d\\d:\\d\\d:\\d\\d\\.\\d{3} two\r\n"));
    }

    @Test
    public void filesOnDisk() {
        String a = path("a.txt");
        String b = path("b.txt");
        Files.FileWrite(a, "12345");
        assertTrue(Files.FileExist(a));
        assertFalse(Files.FileExist(b));
        assertEquals(5, Files.FileLen(a));
        assertEquals(0, Files.FileLen(b));

        assertTrue(Files.FileCopy(a, b));
        assertEquals("12345", Files.FileLoad(b));
        Files.FileWrite(a, "new");
        assertTrue(Files.FileMove(a, b));
        assertFalse(Files.FileExist(a));
        assertEquals("new", Files.FileLoad(b));
        // The source is gone after the first move, so moving again returns false.
        assertFalse(Files.FileMove(a, b));

        Date date = new Date(1_500_000_000_000L);
        assertTrue(Files.FileModifiedSet(b, date));
        assertEquals(date, Files.FileModifiedGet(b));
        // A missing file reports the epoch.
        assertEquals(new Date(0), Files.FileModifiedGet(a));

        assertTrue(Files.FileDelete(b));
        assertFalse(Files.FileDelete(b));
        Files.FileWrite(a, "x");
        Files.FileDelete(a, 2, 10);
        assertFalse(Files.FileExist(a));

        assertEquals(new File(folder.getRoot(), "c.txt").getAbsolutePath(), Files.GetAbsolutePath(folder.getRoot().getPath(), "c.txt"));
    }

    @Test
    public void folders() {
        assertTrue(Files.DirectoryCreate(path("x/y/z")));
        assertFalse(Files.DirectoryCreate(path("x/y/z")));
        // x/y still holds z, so it cannot be removed, but the empty leaf can.
        assertFalse(Files.DirectoryRemove(path("x/y")));
        assertTrue(Files.DirectoryRemove(path("x/y/z")));

        Files.DirectoryCreate(path("x/y/z"));
        Files.DirectoryCreate(path("keep/empty"));
        Files.FileWrite(path("keep/f.txt"), "f");
        // The empty chain x/y/z goes, and so does keep/empty, while keep stays because it holds a
        // file.
        Files.DeleteEmptyDirectories(root());
        assertFalse(Files.FileExist(path("x")));
        assertFalse(Files.FileExist(path("keep/empty")));
        assertTrue(Files.FileExist(path("keep/f.txt")));
    }

    private static String entry(File file, long size) {
        // Builds one listing entry: the name, char 255, the modification time as yyyyMMddHHmmss,
        // char 255, the size, and char 254 to close it.
        return file.getName() + (char) 255 + Strings.SYSFORMAT(new Date(file.lastModified()), "yyyyMMddHHmmss") + (char) 255 + size + (char) 254;
    }

    @Test
    public void listings() {
        // An empty folder yields one empty string, not an empty array.
        assertArrayEquals(new String[] {""}, Files.GetFiles(root(), ""));
        Files.FileWrite(path("a.txt"), "aa");
        Files.FileWrite(path("b.log"), "b");
        Files.FileWrite(path("d/e/c.txt"), "ccc");
        String[] all = Files.GetFiles(root(), "");
        Arrays.sort(all);
        // Only top-level files are listed, so d/e/c.txt is absent. Sorting makes the check
        // independent of order.
        assertArrayEquals(new String[] {"a.txt", "b.log"}, all);
        assertArrayEquals(new String[] {"a.txt"}, Files.GetFiles(root(), ".txt"));

        File a = new File(path("a.txt"));
        // Subfolders come first, with 0 for time and size, then the files matching the ending.
        assertEquals("d" + (char) 255 + "0" + (char) 255 + "0" + (char) 254 + entry(a, 2), Files.GetDirectory(root(), ".txt"));
        assertEquals("", Files.GetDirectory(path("none"), ""));

        String files = Files.GetFilesRec(root(), ".txt");
        assertTrue(files.contains(entry(a, 2)));
        // Recursive entries carry their path relative to the listed folder.
        assertTrue(files.contains("d/e/" + entry(new File(path("d/e/c.txt")), 3)));
        assertFalse(files.contains("b.log"));
        assertEquals("d" + (char) 255 + "0" + (char) 255 + "0" + (char) 254 + "d/e" + (char) 255 + "0" + (char) 255 + "0" + (char) 254,
                Files.GetDirectoriesRec(root()));
    }

    @Test
    public void serialization() {
        String file = path("object.bin");
        Files.Serialize(file, "hola");
        assertEquals("hola", Files.Deserialize(file));
        // A missing file gives a bare Object, not null.
        assertEquals(Object.class, Files.Deserialize(path("none.bin")).getClass());

        HashMap<String, Integer> map = new HashMap<>();
        map.put("uno", 1);
        map.put("dos", 2);
        // SerializeM yields a String that DeserializeM turns back into an equal object, and ""
        // gives a bare Object.
        assertEquals(map, Files.DeserializeM(Files.SerializeM(map)));
        assertEquals("café", Files.DeserializeM(Files.SerializeM("café")));
        assertEquals(Object.class, Files.DeserializeM("").getClass());
    }

    @Test
    public void androidParts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("", Files.comprobarSDCard());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(Files.comprobarSDCard().startsWith("Warning, la tarjeta SDCard sólo se puede leer."));

        String image = path("img/a.png");
        Files.FileWrite(image, "old contents that are not an image");
        // The old text in the file is expected to be replaced by the compressed 4 by 4 bitmap.
        Files.FileImageWrite(image, Bitmap.CompressFormat.PNG, 100, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertTrue(Files.FileLen(image) > 0);
        assertNotEquals("old contents that are not an image", Files.FileLoad(image));
    }
}
