/* A small working replacement of the native "sbcrypto" library (outside code that no registry
 * serves), written from its one caller, com.torrotia.SbCrypto. sbEncryptFile(filename, devPin)
 * encrypts the file with AES-256-CBC under a key and IV made from the PIN by PBKDF2-HMAC-SHA256
 * (random salt, 10000 rounds), handing all of it on to OpenSSL's libcrypto, and writes
 * "<filename>.enc" beside it as `openssl enc -pbkdf2` lays it out ("Salted__", salt, ciphertext):
 * `openssl enc -d -aes-256-cbc -pbkdf2 -pass pass:<PIN> -in <filename>.enc` reads it back.
 * Returns the new file's path, or null on failure. pom.xml builds it into target/native. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

static int encrypt_file(const char *in_path, const char *out_path, const char *pin) {
    unsigned char salt[8], keyiv[48], in[4096], out[4096 + 16];
    int outl, ok = 0;
    size_t n;
    FILE *in_file = fopen(in_path, "rb");
    FILE *out_file = in_file ? fopen(out_path, "wb") : NULL;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();

    if (out_file && ctx && RAND_bytes(salt, sizeof salt) == 1
            && PKCS5_PBKDF2_HMAC(pin, (int) strlen(pin), salt, sizeof salt, 10000, EVP_sha256(), sizeof keyiv, keyiv) == 1
            && EVP_EncryptInit_ex(ctx, EVP_aes_256_cbc(), NULL, keyiv, keyiv + 32) == 1
            && fwrite("Salted__", 1, 8, out_file) == 8 && fwrite(salt, 1, sizeof salt, out_file) == sizeof salt) {
        ok = 1;
        while (ok && (n = fread(in, 1, sizeof in, in_file)) > 0) {
            ok = EVP_EncryptUpdate(ctx, out, &outl, in, (int) n) == 1 && fwrite(out, 1, outl, out_file) == (size_t) outl;
        }
        ok = ok && !ferror(in_file) && EVP_EncryptFinal_ex(ctx, out, &outl) == 1
                && fwrite(out, 1, outl, out_file) == (size_t) outl;
    }
    EVP_CIPHER_CTX_free(ctx);
    if (in_file) {
        fclose(in_file);
    }
    if (out_file && fclose(out_file) != 0) {
        ok = 0;
    }
    if (!ok && out_file) {
        remove(out_path);
    }
    return ok;
}

JNIEXPORT jstring JNICALL Java_com_torrotia_SbCrypto_sbEncryptFile(JNIEnv *env, jclass cls, jstring filename, jstring devPin) {
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    const char *pin = (*env)->GetStringUTFChars(env, devPin, NULL);
    char *out_path = malloc(strlen(path) + sizeof ".enc");
    jstring result = NULL;

    if (out_path) {
        strcpy(out_path, path);
        strcat(out_path, ".enc");
        if (encrypt_file(path, out_path, pin)) {
            result = (*env)->NewStringUTF(env, out_path);
        }
        free(out_path);
    }
    (*env)->ReleaseStringUTFChars(env, devPin, pin);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return result;
}
