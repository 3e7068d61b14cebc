/*
 * Exercises the file picker plug-in through IndexKt. The tests cover opening the system picker
 * once storage reading is allowed, turning each kind of picked URI into a file path, leaving out
 * unreadable or unsafe picks, and formatting sizes. A FilesProvider is registered under three
 * document authorities plus "media" and "files", and answers from the shared ROWS map, which tests
 * fill with temporary files. The options' callbacks collect answers in successes and fails. Picker
 * results go through HostExample.answerPicker to whatever result listener the plug-in has
 * registered.
 */
package uts.sdk.modules.hdFilePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import con.fddh.aiall.HostExample;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
    /**
     * These are the device's external storage, downloads and media document authorities;
     * FilesProvider is registered under each so document URIs built with them resolve here.
     */
    private static final String EXTERNAL = "com.android.externalstorage.documents";
    private static final String DOWNLOADS = "com.android.providers.downloads.documents";
    private static final String MEDIA = "com.android.providers.media.documents";

    /** What FilesProvider serves, by the URI's last segment or the "_id=?" argument: {_data, _display_name}. */
    private static final Map<String, String[]> ROWS = new HashMap<>();

    /** A provider of the picker's authorities, as the device's documents and media providers answer. */
    public static class FilesProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String[] row = ROWS.get(args != null ? args[0] : uri.getLastPathSegment());
            if (row == null) {
                // An unknown key throws rather than returning an empty cursor, so a failing query
                // can be tested (getDataColumn then gives "").
                throw new IllegalArgumentException("no row for " + uri);
            }
            // The columns are _data then _display_name, matching the order of each ROWS array.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data", "_display_name"});
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file at the row's _data path is opened read-only, which is how a copied document
            // gets its bytes.
            return ParcelFileDescriptor.open(new File(ROWS.get(uri.getLastPathSegment())[0]), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Writes are not served: they answer null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity host;
    private Context context;
    private final List<Object> successes = new ArrayList<>();
    private final List<Object> fails = new ArrayList<>();
    private final InfoOptionsJSONObject options = new InfoOptionsJSONObject();

    @Before
    public void start() {
        host = HostExample.startHost();
        context = host.getApplicationContext();
        options.setSuccess(args -> successes.add(args[0]));
        options.setFail(args -> fails.add(args[0]));
        // ROWS is static and shared by every test, so clearing it keeps one test's rows from
        // answering another.
        ROWS.clear();
        // For each authority the package manager learns a provider with the
        // DocumentsContract.PROVIDER_INTERFACE filter, so DocumentsContract treats URIs under it
        // as document URIs. Then Robolectric attaches a FilesProvider to the resolver for it.
        for (String authority : List.of(EXTERNAL, DOWNLOADS, MEDIA, "media", "files")) {
            ProviderInfo info = new ProviderInfo();
            info.authority = info.name = authority;
            info.packageName = host.getPackageName();
            shadowOf(host.getPackageManager()).addOrUpdateProvider(info);
            shadowOf(host.getPackageManager()).addIntentFilterForProvider(new ComponentName(info.packageName, authority),
                    new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
            Robolectric.setupContentProvider(FilesProvider.class, authority);
        }
    }

    private File file(String name, int size) throws IOException {
        File file = folder.newFile(name);
        // The bytes are all zero; only the length matters, for the size fields.
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /**
     * This is the expected entry for one picked file: fileType is "Unknown" for these names, size
     * is the byte length as an int, and fileSize is the formatted length.
     */
    private static Map<String, Object> picked(File file, String fileSize) {
        return Map.of("filePath", file.getPath(), "fileName", file.getName(), "fileType", "Unknown",
                "fileSize", fileSize, "size", (int) file.length());
    }

    @Test
    public void picksFilesOnceReadingStorageIsAllowed() throws IOException {
        // S_V2 is below Android 13, so the picker needs the storage permission first.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        IndexKt.fileSlectByJs(options);
        // The first call fails at once with code 500 and asks for the permission with request code
        // 1, without opening the picker.
        assertEquals(List.of(Map.of("message", "fileselect:fail、请检查权限问题", "code", 500)), fails);
        assertEquals(1, shadowOf(host).getLastRequestedPermission().requestCode);

        // Dispatching the granted result reaches the plug-in's permission listener, which then
        // starts the picker.
        HostExample.allowRequestedPermissions(host); // and the picker opens
        ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
        // The picker is ACTION_GET_CONTENT for any type, allows several files and asks for
        // openable ones, under request code 110.
        assertEquals(110, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("*/*", picker.intent.getType());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));

        File a = file("a.txt", 3);
        // 1536 bytes is 1536 / 1024 = 1.5 KB, formatted as "1.50KB"; a.txt's 3 bytes stay "3B".
        File b = file("b.pdf", 1536);
        HostExample.answerPicker(110, List.of(Uri.fromFile(a), Uri.fromFile(b)));
        // The second answer for 110 adds no success, because the plug-in's listener is taken off
        // after the first result.
        HostExample.answerPicker(110, List.of(Uri.fromFile(a))); // the listener is gone after one result
        assertEquals(List.of(Map.of("data", List.of(picked(a, "3B"), picked(b, "1.50KB")), "message", "success", "code", 200)),
                successes);
        // fails still holds only the permission failure from the first call.
        assertEquals(1, fails.size());
    }

    @Test
    public void resolvesEveryKindOfPickedUri() throws IOException {
        File report = file("report.pdf", 5);
        // "7" answers both a query by id and a URI ending in 7; "document:7" serves the same row
        // for the media document ID.
        ROWS.put("7", new String[] {report.getPath(), "report.pdf"});
        ROWS.put("document:7", ROWS.get("7"));
        // A file URI gives its path directly, with no query.
        assertEquals("/sdcard/a.txt", IndexKt.handleFileUrl(context, Uri.parse("file:///sdcard/a.txt")));
        // A plain content URI is resolved by querying _data: its last segment "7" gives
        // report.pdf's path.
        assertEquals(report.getPath(), IndexKt.handleFileUrl(context, Uri.parse("content://files/item/7")));
        // The external storage document ID "primary:Download/a.txt" maps onto the external storage
        // directory, while another volume ID such as 1A2B-3C4D maps onto /storage/1A2B-3C4D.
        assertEquals(Environment.getExternalStorageDirectory() + "/Download/a.txt",
                IndexKt.handleFileUrl(context, DocumentsContract.buildDocumentUri(EXTERNAL, "primary:Download/a.txt")));
        assertEquals("/storage/1A2B-3C4D/a.txt",
                IndexKt.handleFileUrl(context, DocumentsContract.buildDocumentUri(EXTERNAL, "1A2B-3C4D:a.txt")));
        // A media image document resolves through a _data query to the file itself, not a copy.
        assertEquals(report.getPath(), IndexKt.handleFileUrl(context, DocumentsContract.buildDocumentUri(MEDIA, "image:7")));
        // From Android 10 downloads and media documents are copied into a new folder of the external cache.
        for (String copy : List.of(IndexKt.handleFileUrl(context, DocumentsContract.buildDocumentUri(DOWNLOADS, "7")),
                IndexKt.handleFileUrl(context, DocumentsContract.buildDocumentUri(MEDIA, "document:7")))) {
            // Each copy keeps the display name, sits in its own folder directly under the external
            // cache dir, and holds all 5 bytes.
            assertEquals("report.pdf", new File(copy).getName());
            assertEquals(context.getExternalCacheDir(), new File(copy).getParentFile().getParentFile());
            assertEquals(5, new File(copy).length());
        }
    }

    @Test
    public void failuresGiveNoFile() throws IOException {
        // A picked file that cannot be read is left out; the others still arrive. From Android 13 the
        // picker opens without the storage permission.
        IndexKt.fileSlectByJs(options);
        File a = file("a.txt", 3);
        // gone.txt is never created, so reading it fails.
        Uri gone = Uri.fromFile(new File(folder.getRoot(), "gone.txt"));
        HostExample.answerPicker(110, List.of(gone, Uri.fromFile(a)));
        // Only a.txt arrives; the unreadable pick is dropped without failing the call.
        assertEquals(List.of(picked(a, "3B")), ((Map<?, ?>) successes.get(0)).get("data"));
        IndexKt.fileSlectByJs(options);
        HostExample.answerPicker(110, List.of(gone));
        // When no picked file can be read, the answer is still a success, with empty data.
        assertEquals(List.of(), ((Map<?, ?>) successes.get(1)).get("data"));
        // A failing query gives no path.
        assertEquals("", IndexKt.getDataColumn(context, Uri.parse("content://files/item/none"), null, null));
        // A display name that leaves the copy's folder is refused.
        ROWS.put("escape", new String[] {a.getPath(), ".."});
        // The display name ".." would point the copy outside its folder, so saveFileFromUri
        // refuses it and returns "".
        assertEquals("", IndexKt.saveFileFromUri(context, DocumentsContract.buildDocumentUri(DOWNLOADS, "escape")));
    }

    @Test
    public void sizesReadAsBytesKilobytesMegabytesGigabytes() {
        // Below 1024 bytes the count stays in bytes (1023 gives "1023B"). 1048575 / 1024 =
        // 1023.999, rounded to two places as "1024.00KB", and it stays KB because it is below
        // 1048576. 2415919104 / 1024³ = 2.25, giving "2.25GB".
        assertEquals(List.of("0B", "1023B", "1.00KB", "1.50KB", "1024.00KB", "1.00MB", "2.25GB"),
                Stream.of(0, 1023, 1024, 1536, 1048575, 1048576, 2415919104L).map(IndexKt::handleFileSize).toList());
    }
}
