/*
 * Tests OcrCardReader under Robolectric against the device classes in stubs. Each test writes a
 * properties file that describes the card on the device, points card.file at it and then reads.
 * IDCardAPI.InitIDCard refuses every key, so behindLicence lets open fail and then forces, by
 * reflection, the state a successful init leaves; only then can the OCR and chip paths run.
 * tearDown clears card.file so that no card is carried into the next test, and TemporaryFolder
 * removes the files.
 */
package com.privolor.ocrcardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.privolor.rztilib.RZTGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import product.idcard.android.IDCardAPI;

@RunWith(RobolectricTestRunner.class)
public class OcrCardReaderTest {
    /**
     * The photo file's bytes; a read must hand back exactly these as the head image, which shows
     * the file was copied and read in whole.
     */
    private static final byte[] PHOTO = {1, 2, 3, 4};
    /** A card on the scanner with chip type 3 and six OCR fields; field 2 is the gender. */
    private static final String[] OCR_CARD = {"grab=1", "chip=3",
            "field.1.name=姓名", "field.1.value=张三", "field.2.name=性别",
            "field.3.name=民族", "field.3.value=汉", "field.4.name=出生", "field.4.value=19900102",
            "field.5.name=住址", "field.5.value=北京市", "field.6.name=号码", "field.6.value=X123"};
    /** A card's chip data, but for its expiry date (sid.10). */
    private static final String[] CHIP_CARD = {"sid.1=张三", "sid.2=男", "sid.3=汉",
            "sid.4=19900102", "sid.5=北京市", "sid.6=110101199001020011", "sid.8=北京市公安局",
            "sid.9=20100102"};

    /**
     * Every card file and photo file goes here and is removed after each test.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // As the host does, sets the context before any reader is built in the test.
        RZTGlobal.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // With the property cleared, CardOnDevice.load finds no card, so a test that lays none
        // starts on an empty device.
        System.clearProperty("card.file");
    }

    /**
     * Opens the reader, which the licence refuses, then puts it where a successful InitIDCard
     * would have left it: the core marked initialised, the chip reader opened, the types set.
     */
    private static OcrCardReader behindLicence(OcrCardReader reader) throws Exception {
        // Must fail here; the fields below are set only after the refused open has run.
        assertFalse(reader.open());
        // Private members are reached by their names as strings, so renaming mInitCore, mReader or
        // setCardType breaks these tests at run time, not at compile time.
        Field initCore = OcrCardReader.class.getDeclaredField("mInitCore");
        initCore.setAccessible(true);
        initCore.setInt(reader, 0);
        Field idReader = OcrCardReader.class.getDeclaredField("mReader");
        idReader.setAccessible(true);
        ((IdReader) idReader.get(reader)).initIdReader();
        Method setCardType = OcrCardReader.class.getDeclaredMethod("setCardType");
        setCardType.setAccessible(true);
        // Tests that add card types or type maps do so before calling behindLicence, so that this
        // call sees them; addedCardTypeIsClassified depends on that order.
        setCardType.invoke(reader);
        return reader;
    }

    /**
     * A reader that has only the default card types and is past the licence.
     */
    private static OcrCardReader defaultReader() throws Exception {
        OcrCardReader reader = new OcrCardReader();
        reader.initDefaultCardType();
        return behindLicence(reader);
    }

    /**
     * Returns a new array, so the shared constants stay unchanged; once the lines are loaded as
     * properties a later key wins, e.g. with(OCR_CARD, "grab=0") leaves grab at 0.
     */
    private static String[] with(String[] base, String... more) {
        List<String> lines = new ArrayList<String>(Arrays.asList(base));
        lines.addAll(Arrays.asList(more));
        return lines.toArray(new String[0]);
    }

    /** Lays a card with these properties on the device. */
    private void card(String... lines) throws IOException {
        // Each call makes a new file and repoints card.file, so a second card laid in one test
        // replaces the first. UTF-8 matches what CardOnDevice reads in, which the Chinese names
        // and values need.
        File file = mTmp.newFile();
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        System.setProperty("card.file", file.getPath());
    }

    /**
     * Local midnight of that day in milliseconds, boxed as Long so that assertEquals compares it
     * as an object with what getValue returns.
     */
    private static Long day(String yyyyMMdd) throws Exception {
        return new SimpleDateFormat("yyyyMMdd").parse(yyyyMMdd).getTime();
    }

    /**
     * Writes PHOTO to a new file and returns the card line that names it; the device classes copy
     * that file when the reader saves a photo.
     */
    private String photo() throws IOException {
        File file = mTmp.newFile();
        Files.write(file.toPath(), PHOTO);
        return "photo=" + file.getPath();
    }

    @Test
    public void openIsRefusedByTheLicence() {
        OcrCardReader reader = new OcrCardReader();

        assertFalse(reader.open());
        // The error must end in a full-width colon followed by KEY_REFUSED (-10), so the engine's
        // return code is carried into the message.
        assertTrue(reader.getError().endsWith("：" + IDCardAPI.KEY_REFUSED));
        assertFalse(reader.isInitOk());
        // The assets path is CopyAssetsUtil's resource path, and its folder must exist even though
        // the licence refused.
        assertEquals(Environment.getExternalStorageDirectory() + "/AndroidWT/", reader.getAssetsPath());
        assertTrue(new File(reader.getAssetsPath()).isDirectory());
    }

    @Test
    public void readsARecognisedCardByOcr() throws Exception {
        // class=1001 must be among the default types, since the read classifies it. OCR_CARD
        // leaves out field 2's value, so each test adds its own.
        card(with(OCR_CARD, "class=1001", "field.2.value=男", photo()));
        OcrCardReader reader = defaultReader();

        // execute is called with null state and null data and must still return the read card.
        OcrCardInfo info = (OcrCardInfo) reader.execute(null, null);

        // The type is the class number as a string.
        assertEquals("1001", info.getType());
        assertEquals("IDOCR", info.getComponentName());
        assertEquals("X123", info.getCardId());
        assertEquals("张三", info.getName());
        // Every field stands under its own name too, those that the typed setters took as well.
        assertEquals("张三", info.getValue("姓名"));
        assertEquals("男", info.getValue("性别"));
        assertEquals("汉", info.getValue("民族"));
        assertEquals("19900102", info.getValue("出生"));
        assertEquals("北京市", info.getValue("住址"));
        assertEquals("X123", info.getValue("号码"));
        assertArrayEquals(PHOTO, info.getHeadImage());
        // The head image file is read and deleted.
        assertEquals(0, new File(reader.getAssetsPath()).list().length);

        // A closed reader must pass the licence again before it reads.
        reader.close();
        assertFalse(reader.open());
        // isInitOk being false shows that close undid what behindLicence forced.
        assertFalse(reader.isInitOk());
    }

    @Test
    public void addedCardTypeIsClassified() throws Exception {
        OcrCardReader reader = new OcrCardReader();
        reader.initDefaultCardType();
        // Type 50 is classified below only because it is added before behindLicence calls
        // setCardType.
        reader.addCardType(50);
        card(with(OCR_CARD, "class=50"));

        assertEquals("50", ((OcrCardInfo) behindLicence(reader).read()).getType());
    }

    @Test
    public void typeMapEntriesChooseTheFields() throws Exception {
        OcrCardReader reader = new OcrCardReader();
        reader.initDefaultCardType();
        // The asserts below read this entry: field 2 gives the gender, stored as an Integer (男 →
        // 1, 女 → 2), and field 3 the nation.
        reader.addCardTypeMap(1001, new int[]{6, 1, 2, 3});
        // A one-element entry, which the comment further down says is dropped.
        reader.addCardTypeMap(3, new int[]{4});
        behindLicence(reader);

        card(with(OCR_CARD, "class=1001", "field.2.value=男"));
        OcrCardInfo info = (OcrCardInfo) reader.read();
        assertEquals(1, info.getValue("Gender"));
        assertEquals("汉", info.getNation());

        card(with(OCR_CARD, "class=1001", "field.2.value=女"));
        assertEquals(2, ((OcrCardInfo) reader.read()).getGender());

        // The entry for 3 is too short and dropped: a class without an entry uses fields 1 and 2.
        card(with(OCR_CARD, "class=3", "field.2.value=女"));
        info = (OcrCardInfo) reader.read();
        // With the fallback of fields 1 and 2, field 1's value (the name) lands in the card id and
        // field 2's value (the gender) lands in the name.
        assertEquals("张三", info.getCardId());
        assertEquals("女", info.getName());
    }

    @Test
    public void failuresReachTheCallback() throws Exception {
        final StringBuilder calls = new StringBuilder();
        OcrCardReader reader = defaultReader();
        reader.setOcrCallback(new OcrCardReader.IOcrCallback() {
            public void onStartRecog() {
                calls.append("start ");
            }

            public void onClassfyFailed() {
                calls.append("classify ");
            }

            public void onRecogFailed() {
                calls.append("recog ");
            }
        });

        // Class 50 is not among the default types, so classification fails and the error starts
        // with 分类失败.
        card(with(OCR_CARD, "class=50"));
        assertNull(reader.read());
        assertTrue(reader.getError().startsWith("分类失败"));
        // A negative result from the recognition step.
        card(with(OCR_CARD, "class=1001", "recog=-5"));
        assertNull(reader.read());
        // There are no field lines, so the recognition step counts 0 fields; this too must give
        // null and a recognition failure.
        card("grab=1", "class=1001", "chip=3");
        assertNull(reader.read());
        // -1010 from recognition is reported through onClassfyFailed, not onRecogFailed.
        card(with(OCR_CARD, "class=1001", "recog=-1010"));
        assertNull(reader.read());

        // Each read begins with onStartRecog and ends in one failure callback: class 50 →
        // classify, -5 → recog, 0 fields → recog, -1010 → classify.
        assertEquals("start classify start recog start recog start classify ", calls.toString());
    }

    @Test
    public void readsACardByItsChip() throws Exception {
        // grab=0 sends the read to the chip; the sid.N lines are its items, and this card adds
        // sid.10, the expiry date.
        card(with(CHIP_CARD, "grab=0", "sid.10=20300102", photo()));
        OcrCardReader reader = defaultReader();

        OcrCardInfo info = (OcrCardInfo) reader.read();

        assertEquals(OcrCardInfo.ID_TYPE, info.getType());
        assertEquals("张三", info.getName());
        // 男 becomes 1 here, as it does for OCR.
        assertEquals(1, info.getGender());
        assertEquals("汉", info.getNation());
        assertEquals("110101199001020011", info.getCardId());
        assertEquals("北京市", info.getValue("address"));
        assertEquals("北京市公安局", info.getValue("department"));
        // Chip dates come back as local midnight in milliseconds, Long values.
        assertEquals(day("19900102"), info.getValue("birthday"));
        assertEquals(day("20100102"), info.getValue("effectDate"));
        assertEquals(day("20300102"), info.getValue("expireDate"));
        assertArrayEquals(PHOTO, info.getHeadImage());
        // The chip photo is saved as zp.bmp in the assets folder and must be gone once the read is
        // done.
        assertFalse(new File(reader.getAssetsPath(), "zp.bmp").exists());

        // A class-2 card on the scanner is read by the chip, not by OCR.
        card(with(CHIP_CARD, "grab=1", "class=2"));
        // ID_TYPE rather than "2" shows that the chip's data was used.
        assertEquals(OcrCardInfo.ID_TYPE, ((OcrCardInfo) reader.read()).getType());
    }

    @Test
    public void chipReadRules() throws Exception {
        // 长期 is not a yyyyMMdd date.
        card(with(CHIP_CARD, "grab=0", "sid.10=长期"));
        OcrCardReader refused = new OcrCardReader();
        assertFalse(refused.open());
        // Without the forced state, read gives null even though a card is on the device.
        assertNull(refused.read());

        // card.file still names the card laid above, so this read parses its expiry date.
        OcrCardReader reader = defaultReader();
        // A date that doesn't parse is stored as 3100-01-01.
        assertEquals(day("31000101"), ((OcrCardInfo) reader.read()).getValue("expireDate"));

        card("grab=0");
        // grab=0 and no sid lines: the chip reports NO_CARD and read gives null.
        assertNull(reader.read());
    }
}
