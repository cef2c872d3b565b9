package com.privolor.ocrcardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.privolor.rztilib.RZTGlobal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import product.idcard.android.IDCardAPI;

@RunWith(RobolectricTestRunner.class)
public class OcrCardReaderTest {
    @Before
    public void setUp() {
        RZTGlobal.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void openIsRefusedByTheLicence() {
        OcrCardReader reader = new OcrCardReader();

        assertFalse(reader.open());
        assertTrue(reader.getError().endsWith("：" + IDCardAPI.KEY_REFUSED));
        assertFalse(reader.isInitOk());
        assertEquals(Environment.getExternalStorageDirectory() + "/AndroidWT/", reader.getAssetsPath());
        assertTrue(new File(reader.getAssetsPath()).isDirectory());
    }
}
