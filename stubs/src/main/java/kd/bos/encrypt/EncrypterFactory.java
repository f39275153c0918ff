// Stand-in for the host platform: gives the encrypter of stored secrets.
package kd.bos.encrypt;

public class EncrypterFactory {

    private static final Encrypter ENCRYPTER = new Encrypter();

    private EncrypterFactory() {
    }

    public static Encrypter getEncrypter() {
        return ENCRYPTER;
    }
}
