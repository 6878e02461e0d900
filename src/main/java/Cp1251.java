/**
 * Converts Windows-1251 bytes to a String, one char per byte, mapping the Cyrillic letters and
 * both Yo letters while other bytes keep their value.
 */
public class Cp1251 {

    // Decodes a name stored in Windows-1251, one byte a character
    public static String decode(byte[] bytes) {
        char[] chars = new char[bytes.length];

        for(int index = 0; index < bytes.length; ++index) {
            int code = bytes[index] & 255;
            if(code >= 192) {
                // 192 + 848 = 1040, the letter А, so all 64 letters shift alike.
                code += 848;
            } else if(code == 168) {
                code = 1025;
            } else if(code == 184) {
                code = 1105;
            }

            chars[index] = (char)code;
        }

        return new String(chars);
    }
}
