// Stand-in helper shared by the two device stand-ins (product.idcard.android, com.USRAPI): the
// card that lies on the device, read as UTF-8 properties from the file that the system property
// card.file names. Unset or missing means no card.
package device;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public final class CardOnDevice {
    private CardOnDevice() {
    }

    public static Properties load() {
        Properties card = new Properties();
        String file = System.getProperty("card.file");
        if (file == null || !Files.isRegularFile(Paths.get(file))) {
            return card;
        }
        try (Reader in = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            card.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return card;
    }

    public static int number(Properties card, String key, int absent) {
        String value = card.getProperty(key);
        return value == null ? absent : Integer.parseInt(value.trim());
    }

    /**
     * Copies the card's photo to path, making its folder: 0, -1 with no photo, -2 when the copy
     * fails.
     */
    public static int copyPhoto(Properties card, String path) {
        String photo = card.getProperty("photo");
        if (photo == null) {
            return -1;
        }
        try {
            Path to = Paths.get(path).toAbsolutePath();
            Files.createDirectories(to.getParent());
            Files.copy(Paths.get(photo), to, StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (IOException e) {
            return -2;
        }
    }
}
