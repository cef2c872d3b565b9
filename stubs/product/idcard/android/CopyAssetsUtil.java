// Stand-in for the OCR engine's resource installer (product.idcard.android). The engine's kernel
// files aren't had here, so copyAssets only makes the resource folder.
package product.idcard.android;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CopyAssetsUtil {
    public CopyAssetsUtil(Context context) {
    }

    public String getSDPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public String getResPath() {
        return getSDPath() + "/AndroidWT/";
    }

    public void copyAssets() {
        new File(getResPath()).mkdirs();
    }
}
