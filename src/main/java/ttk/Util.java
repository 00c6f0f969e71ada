package ttk;

import ru.landetia.UposMsbFrame;

public class Util {

    /**
     * Переворачивает массив на месте
     */
    public static void reverseBytes(byte[] data) {
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            byte b = data[i];
            data[i] = data[j];
            data[j] = b;
        }
    }

    /**
     * CRC16 фрейма MSB, старший байт первым
     */
    public static byte[] CRC16(byte[] data) {
        byte[] crc = UposMsbFrame.calcCrc(data);
        reverseBytes(crc);
        return crc;
    }
}
