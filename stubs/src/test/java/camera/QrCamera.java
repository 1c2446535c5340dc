// Stand-in for the phone's camera and ML Kit's barcode decoder (a device, and a decoder that runs only on Android):
// it reads a QR image file with ZXing and hands the text to the callback that the app's camera helper
// (model/util/Camera CameraView or CameraUtils) feeds from its analyzer, on the screen that has the camera open.
package camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class QrCamera {
    private QrCamera() {
    }

    /** The text of the QR code in the image file: a clean, upright code, as the tests and the start make. */
    public static String read(File image) throws Exception {
        BufferedImage picture = ImageIO.read(image);
        int width = picture.getWidth(), height = picture.getHeight();
        int[] pixels = picture.getRGB(0, 0, width, height, null, 0, width);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /** Shows the image to the first of screens (activities, fragments) whose camera helper is open; false if none is. */
    public static boolean show(List<Object> screens, File image) throws Exception {
        for (Object screen : screens) {
            for (Class<?> c = screen.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    field.setAccessible(true);
                    Object camera = field.get(screen);
                    if (camera == null || !camera.getClass().getName().contains(".model.util.Camera.")) continue;
                    for (Field f : camera.getClass().getDeclaredFields()) {
                        if (!f.getType().getSimpleName().equals("CameraInterface")) continue;
                        f.setAccessible(true);
                        Object callback = f.get(camera);
                        f.getType().getMethod("onResponse", String.class).invoke(callback, read(image));
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
