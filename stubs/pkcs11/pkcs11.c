/* A stand-in for the token's PKCS#11 library (the maker's native binary and its device cannot be had here).
 * It implements only the functions the Java wrapper calls, with PKCS#11's rules for sessions, login state,
 * object search, the buffer-length convention and CKM_SHA256_RSA_PKCS signing (OpenSSL's libcrypto).
 * The token is the folder that PKCS11_TOKEN_DIR names: "pin" holds the user PIN; each NAME.crt (PEM certificate)
 * with NAME.key (PEM private key) is a certificate and its private key, both with CKA_ID = NAME.
 * build/pkcs11-stub.sh builds it and fills that folder. */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/x509.h>

typedef unsigned long CK_ULONG, CK_RV, CK_SLOT_ID, CK_SESSION_HANDLE, CK_OBJECT_HANDLE, CK_FLAGS;
typedef struct { CK_ULONG type; void *pValue; CK_ULONG ulValueLen; } CK_ATTRIBUTE;
typedef struct { CK_ULONG mechanism; void *pParameter; CK_ULONG ulParameterLen; } CK_MECHANISM;

#define CKR_OK 0x0
#define CKR_SLOT_ID_INVALID 0x3
#define CKR_FUNCTION_FAILED 0x6
#define CKR_ATTRIBUTE_TYPE_INVALID 0x12
#define CKR_KEY_HANDLE_INVALID 0x60
#define CKR_MECHANISM_INVALID 0x70
#define CKR_OBJECT_HANDLE_INVALID 0x82
#define CKR_OPERATION_ACTIVE 0x90
#define CKR_OPERATION_NOT_INITIALIZED 0x91
#define CKR_PIN_INCORRECT 0xA0
#define CKR_SESSION_COUNT 0xB1
#define CKR_SESSION_HANDLE_INVALID 0xB3
#define CKR_SESSION_PARALLEL_NOT_SUPPORTED 0xB4
#define CKR_TOKEN_NOT_PRESENT 0xE0
#define CKR_USER_ALREADY_LOGGED_IN 0x100
#define CKR_USER_NOT_LOGGED_IN 0x101
#define CKR_USER_TYPE_INVALID 0x103
#define CKR_BUFFER_TOO_SMALL 0x150
#define CKR_CRYPTOKI_NOT_INITIALIZED 0x190
#define CKR_CRYPTOKI_ALREADY_INITIALIZED 0x191

#define CKA_CLASS 0x0
#define CKA_VALUE 0x11
#define CKA_ID 0x102
#define CKO_CERTIFICATE 1
#define CKO_PRIVATE_KEY 3
#define CKU_USER 1
#define CKF_SERIAL_SESSION 4
#define CKM_SHA256_RSA_PKCS 0x40
#define CK_UNAVAILABLE_INFORMATION (~0UL)

#define SLOT 0
#define MAX_OBJECTS 32
#define MAX_SESSIONS 16

typedef struct { CK_ULONG cls; char id[64]; unsigned char *der; int derLen; EVP_PKEY *key; } Object;
typedef struct { int open, finding, foundCount, foundPos; CK_OBJECT_HANDLE found[MAX_OBJECTS]; EVP_PKEY *signKey; } Session;

static int initialized, present, loggedIn;
static char pin[64];
static CK_ULONG objectCount;
static Object objects[MAX_OBJECTS];          /* handle = index + 1 */
static Session sessions[MAX_SESSIONS + 1];   /* handle = index; 0 is no session */

#define SESSION(h) \
    if (!initialized) return CKR_CRYPTOKI_NOT_INITIALIZED; \
    Session *s = h >= 1 && h <= MAX_SESSIONS && sessions[h].open ? &sessions[h] : NULL; \
    if (!s) return CKR_SESSION_HANDLE_INVALID

static void loadToken(void) {
    const char *dir = getenv("PKCS11_TOKEN_DIR");
    char path[4096];
    DIR *d;
    struct dirent *e;
    FILE *f;
    if (!dir || !(d = opendir(dir)))
        return;
    snprintf(path, sizeof path, "%s/pin", dir);
    if ((f = fopen(path, "r"))) {
        present = fgets(pin, sizeof pin, f) != NULL;
        pin[strcspn(pin, "\r\n")] = 0;
        fclose(f);
    }
    while ((e = readdir(d)) && objectCount + 2 <= MAX_OBJECTS) {
        size_t n = strlen(e->d_name);
        X509 *x = NULL;
        EVP_PKEY *key = NULL;
        if (n < 5 || n - 4 >= sizeof objects->id || strcmp(e->d_name + n - 4, ".crt"))
            continue;
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        if ((f = fopen(path, "r"))) { x = PEM_read_X509(f, NULL, NULL, NULL); fclose(f); }
        snprintf(path, sizeof path, "%s/%.*s.key", dir, (int) (n - 4), e->d_name);
        if ((f = fopen(path, "r"))) { key = PEM_read_PrivateKey(f, NULL, NULL, NULL); fclose(f); }
        if (!x)
            continue;
        Object *c = &objects[objectCount++];
        c->cls = CKO_CERTIFICATE;
        memcpy(c->id, e->d_name, n - 4);
        c->derLen = i2d_X509(x, &c->der);
        X509_free(x);
        if (key) {
            Object *k = &objects[objectCount++];
            k->cls = CKO_PRIVATE_KEY;
            strcpy(k->id, c->id);
            k->key = key;
        }
    }
    closedir(d);
}

/* Private objects are seen only while the user is logged in. */
static Object *object(CK_OBJECT_HANDLE h) {
    return h >= 1 && h <= objectCount && (objects[h - 1].cls != CKO_PRIVATE_KEY || loggedIn) ? &objects[h - 1] : NULL;
}

static int attribute(Object *o, CK_ULONG type, const void **value, CK_ULONG *len) {
    switch (type) {
    case CKA_CLASS: *value = &o->cls; *len = sizeof o->cls; return 1;
    case CKA_ID: *value = o->id; *len = strlen(o->id); return 1;
    case CKA_VALUE: *value = o->der; *len = o->derLen; return o->cls == CKO_CERTIFICATE;
    }
    return 0;
}

CK_RV C_Initialize(void *initArgs) {
    if (initialized)
        return CKR_CRYPTOKI_ALREADY_INITIALIZED;
    initialized = 1;
    loadToken();
    return CKR_OK;
}

CK_RV C_Finalize(void *reserved) {
    if (!initialized)
        return CKR_CRYPTOKI_NOT_INITIALIZED;
    for (CK_ULONG i = 0; i < objectCount; i++) {
        OPENSSL_free(objects[i].der);
        EVP_PKEY_free(objects[i].key);
    }
    memset(objects, 0, sizeof objects);
    memset(sessions, 0, sizeof sessions);
    initialized = present = loggedIn = objectCount = 0;
    return CKR_OK;
}

CK_RV C_GetSlotList(unsigned char tokenPresent, CK_SLOT_ID *slots, CK_ULONG *count) {
    if (!initialized)
        return CKR_CRYPTOKI_NOT_INITIALIZED;
    CK_ULONG n = tokenPresent && !present ? 0 : 1;
    if (slots && *count < n) {
        *count = n;
        return CKR_BUFFER_TOO_SMALL;
    }
    if (slots && n)
        slots[0] = SLOT;
    *count = n;
    return CKR_OK;
}

CK_RV C_OpenSession(CK_SLOT_ID slot, CK_FLAGS flags, void *application, void *notify, CK_SESSION_HANDLE *h) {
    if (!initialized)
        return CKR_CRYPTOKI_NOT_INITIALIZED;
    if (slot != SLOT)
        return CKR_SLOT_ID_INVALID;
    if (!present)
        return CKR_TOKEN_NOT_PRESENT;
    if (!(flags & CKF_SERIAL_SESSION))
        return CKR_SESSION_PARALLEL_NOT_SUPPORTED;
    for (*h = 1; *h <= MAX_SESSIONS; ++*h)
        if (!sessions[*h].open) {
            sessions[*h].open = 1;
            return CKR_OK;
        }
    return CKR_SESSION_COUNT;
}

CK_RV C_CloseSession(CK_SESSION_HANDLE h) {
    SESSION(h);
    memset(s, 0, sizeof *s);
    for (h = 1; h <= MAX_SESSIONS; h++)
        if (sessions[h].open)
            return CKR_OK;
    loggedIn = 0; /* closing the last session logs the user out */
    return CKR_OK;
}

CK_RV C_Login(CK_SESSION_HANDLE h, CK_ULONG userType, unsigned char *userPin, CK_ULONG pinLen) {
    SESSION(h);
    if (userType != CKU_USER)
        return CKR_USER_TYPE_INVALID;
    if (loggedIn)
        return CKR_USER_ALREADY_LOGGED_IN;
    if (pinLen != strlen(pin) || memcmp(userPin, pin, pinLen))
        return CKR_PIN_INCORRECT;
    loggedIn = 1;
    return CKR_OK;
}

CK_RV C_FindObjectsInit(CK_SESSION_HANDLE h, CK_ATTRIBUTE *template, CK_ULONG count) {
    SESSION(h);
    if (s->finding)
        return CKR_OPERATION_ACTIVE;
    s->finding = 1;
    s->foundCount = s->foundPos = 0;
    for (CK_OBJECT_HANDLE oh = 1; oh <= objectCount; oh++) {
        Object *o = object(oh);
        CK_ULONG i = 0;
        const void *v;
        CK_ULONG len;
        while (o && i < count && attribute(o, template[i].type, &v, &len) && len == template[i].ulValueLen
               && !memcmp(v, template[i].pValue, len))
            i++;
        if (o && i == count)
            s->found[s->foundCount++] = oh;
    }
    return CKR_OK;
}

CK_RV C_FindObjects(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE *handles, CK_ULONG max, CK_ULONG *count) {
    SESSION(h);
    if (!s->finding)
        return CKR_OPERATION_NOT_INITIALIZED;
    for (*count = 0; *count < max && s->foundPos < s->foundCount; ++*count)
        handles[*count] = s->found[s->foundPos++];
    return CKR_OK;
}

CK_RV C_FindObjectsFinal(CK_SESSION_HANDLE h) {
    SESSION(h);
    if (!s->finding)
        return CKR_OPERATION_NOT_INITIALIZED;
    s->finding = 0;
    return CKR_OK;
}

CK_RV C_GetAttributeValue(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE oh, CK_ATTRIBUTE *template, CK_ULONG count) {
    SESSION(h);
    Object *o = object(oh);
    CK_RV rv = CKR_OK;
    if (!o)
        return CKR_OBJECT_HANDLE_INVALID;
    for (CK_ULONG i = 0; i < count; i++) {
        const void *v;
        CK_ULONG len;
        if (!attribute(o, template[i].type, &v, &len)) {
            template[i].ulValueLen = CK_UNAVAILABLE_INFORMATION;
            rv = CKR_ATTRIBUTE_TYPE_INVALID;
        } else if (!template[i].pValue) {
            template[i].ulValueLen = len;
        } else if (template[i].ulValueLen < len) {
            template[i].ulValueLen = CK_UNAVAILABLE_INFORMATION;
            rv = CKR_BUFFER_TOO_SMALL;
        } else {
            memcpy(template[i].pValue, v, len);
            template[i].ulValueLen = len;
        }
    }
    return rv;
}

CK_RV C_SignInit(CK_SESSION_HANDLE h, CK_MECHANISM *mechanism, CK_OBJECT_HANDLE key) {
    SESSION(h);
    if (s->signKey)
        return CKR_OPERATION_ACTIVE;
    if (mechanism->mechanism != CKM_SHA256_RSA_PKCS)
        return CKR_MECHANISM_INVALID;
    if (!loggedIn)
        return CKR_USER_NOT_LOGGED_IN;
    Object *o = object(key);
    if (!o || o->cls != CKO_PRIVATE_KEY)
        return CKR_KEY_HANDLE_INVALID;
    s->signKey = o->key;
    return CKR_OK;
}

/* Asking for the length (NULL buffer) or a too short buffer keeps the operation; any other call ends it. */
CK_RV C_Sign(CK_SESSION_HANDLE h, unsigned char *data, CK_ULONG dataLen, unsigned char *signature, CK_ULONG *signatureLen) {
    SESSION(h);
    if (!s->signKey)
        return CKR_OPERATION_NOT_INITIALIZED;
    size_t n = EVP_PKEY_size(s->signKey);
    if (!signature || *signatureLen < n) {
        CK_RV rv = signature ? CKR_BUFFER_TOO_SMALL : CKR_OK;
        *signatureLen = n;
        return rv;
    }
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    int ok = EVP_DigestSignInit(ctx, NULL, EVP_sha256(), NULL, s->signKey) == 1
             && EVP_DigestSign(ctx, signature, &n, data, dataLen) == 1;
    EVP_MD_CTX_free(ctx);
    s->signKey = NULL;
    if (!ok)
        return CKR_FUNCTION_FAILED;
    *signatureLen = n;
    return CKR_OK;
}
