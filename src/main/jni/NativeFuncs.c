/*
 * NativeFuncs: the access-point list behind APData.
 *
 * A list (the bundled res/raw/aplist or a downloaded aplist.dat) is UTF-8 text, one AP a line,
 * TAB-separated: kbn, cat, aname, uloc, latitude E6, longitude E6, pref, city, adr.
 * readAPListFromResourceNative checks such a list (a bad line, or no record at all, refuses it) and
 * writes the database file: the version on its first line, then the records. readAPListDataNative
 * loads that file into memory.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FIELDS 9

typedef struct {
	int kbn, cat, lat, lon;
	char *aname, *uloc, *pref, *city, *adr;
} ap_t;

static ap_t *aps = NULL;
static int ap_count = 0;
static char *version = NULL;
static char **pref_names = NULL;
static int pref_count = 0;

static int is_number(const char *s)
{
	if (*s == '-') s++;
	if (*s == '\0') return 0;
	for (; *s; s++) {
		if (*s < '0' || *s > '9') return 0;
	}
	return 1;
}

/* Splits one line in place into its nine fields; 0 when it is not a record. */
static int split_record(char *line, char **f)
{
	int n = 0;
	char *p = line;
	size_t len = strlen(line);
	if (len > 0 && line[len - 1] == '\r') line[len - 1] = '\0';
	f[n++] = p;
	while ((p = strchr(p, '\t')) != NULL) {
		*p++ = '\0';
		if (n == FIELDS) return 0;
		f[n++] = p;
	}
	return n == FIELDS && is_number(f[0]) && is_number(f[1]) && is_number(f[4]) && is_number(f[5]);
}

static int blank(const char *s)
{
	return s[strspn(s, " \t\r")] == '\0';
}

/* The list is plain UTF-8; JNI's own string calls take modified UTF-8, which differs outside the BMP. */
static jstring utf8_string(JNIEnv *env, const char *s)
{
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	jstring cs = (*env)->NewStringUTF(env, "UTF-8"), r;
	jsize n = strlen(s);
	jbyteArray b = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *)s);
	r = (*env)->NewObject(env, sc, (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V"), b, cs);
	(*env)->DeleteLocalRef(env, b);
	(*env)->DeleteLocalRef(env, cs);
	(*env)->DeleteLocalRef(env, sc);
	return r;
}

/* A Java string as UTF-8 bytes, malloc'd; NULL for NULL. */
static char *utf8_chars(JNIEnv *env, jstring s)
{
	jclass sc;
	jstring cs;
	jbyteArray b;
	jsize n;
	char *r;
	if (s == NULL) return NULL;
	sc = (*env)->FindClass(env, "java/lang/String");
	cs = (*env)->NewStringUTF(env, "UTF-8");
	b = (*env)->CallObjectMethod(env, s, (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B"), cs);
	n = (*env)->GetArrayLength(env, b);
	r = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *)r);
	r[n] = '\0';
	(*env)->DeleteLocalRef(env, b);
	(*env)->DeleteLocalRef(env, cs);
	(*env)->DeleteLocalRef(env, sc);
	return r;
}

static void clear_data(void)
{
	int i;
	for (i = 0; i < ap_count; i++) {
		free(aps[i].aname);
		free(aps[i].uloc);
		free(aps[i].pref);
		free(aps[i].city);
		free(aps[i].adr);
	}
	free(aps);
	free(version);
	aps = NULL;
	ap_count = 0;
	version = NULL;
}

static char *read_all(FILE *fp, long *size)
{
	char *buf;
	if (fseek(fp, 0, SEEK_END) != 0) return NULL;
	*size = ftell(fp);
	if (*size < 0 || fseek(fp, 0, SEEK_SET) != 0) return NULL;
	buf = malloc(*size + 1);
	if (buf == NULL) return NULL;
	if ((long)fread(buf, 1, *size, fp) != *size) {
		free(buf);
		return NULL;
	}
	buf[*size] = '\0';
	return buf;
}

JNIEXPORT jboolean JNICALL Java_jp_co_galsalia_WifiConnect_APData_readAPListFromResourceNative(
	JNIEnv *env, jclass cls, jobject fdobj, jlong start, jlong len, jstring dst, jstring vstring)
{
	jclass fdcls = (*env)->GetObjectClass(env, fdobj);
	int fd = (*env)->GetIntField(env, fdobj, (*env)->GetFieldID(env, fdcls, "fd", "I"));
	char *buf, *line, *next, *f[FIELDS];
	long got = 0;
	int ok = 1, records = 0;
	FILE *out;
	const char *path, *ver;

	if (len < 0) return JNI_FALSE;
	buf = malloc(len + 1);
	if (buf == NULL) return JNI_FALSE;
	while (got < len) {
		ssize_t r = pread(fd, buf + got, len - got, start + got);
		if (r <= 0) break;
		got += r;
	}
	if (got != len) {
		free(buf);
		return JNI_FALSE;
	}
	buf[len] = '\0';

	/* every non-empty line must be a record */
	for (line = buf; ok && line != NULL; line = next) {
		next = strchr(line, '\n');
		if (next != NULL) *next++ = '\0';
		if (blank(line)) continue;
		ok = split_record(line, f);
		if (ok) {
			int i;
			for (i = 0; i < FIELDS - 1; i++) f[i][strlen(f[i])] = '\t';
			records++;
		}
	}
	if (!ok || records == 0) {
		free(buf);
		return JNI_FALSE;
	}

	path = (*env)->GetStringUTFChars(env, dst, NULL);
	ver = (*env)->GetStringUTFChars(env, vstring, NULL);
	out = fopen(path, "w");
	if (out != NULL) {
		fprintf(out, "%s\n", ver);
		for (line = buf; line < buf + len; line += strlen(line) + 1) {
			if (!blank(line)) fprintf(out, "%s\n", line);
		}
		ok = fclose(out) == 0;
	} else {
		ok = 0;
	}
	(*env)->ReleaseStringUTFChars(env, dst, path);
	(*env)->ReleaseStringUTFChars(env, vstring, ver);
	free(buf);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_jp_co_galsalia_WifiConnect_APData_readAPListDataNative(
	JNIEnv *env, jclass cls, jstring dat)
{
	const char *path = (*env)->GetStringUTFChars(env, dat, NULL);
	FILE *fp = fopen(path, "r");
	char *buf, *line, *next, *f[FIELDS];
	long size;
	int ok = 1, n = 0;

	(*env)->ReleaseStringUTFChars(env, dat, path);
	if (fp == NULL) return JNI_FALSE;
	buf = read_all(fp, &size);
	fclose(fp);
	if (buf == NULL) return JNI_FALSE;

	clear_data();
	next = strchr(buf, '\n');
	if (next == NULL) {
		free(buf);
		return JNI_FALSE;
	}
	*next++ = '\0';
	version = strdup(buf);
	aps = calloc(size / 10 + 1, sizeof(ap_t));
	for (line = next; ok && line != NULL && *line; line = next) {
		next = strchr(line, '\n');
		if (next != NULL) *next++ = '\0';
		if (blank(line)) continue;
		ok = split_record(line, f);
		if (ok) {
			ap_t *a = &aps[n++];
			a->kbn = atoi(f[0]);
			a->cat = atoi(f[1]);
			a->aname = strdup(f[2]);
			a->uloc = strdup(f[3]);
			a->lat = atoi(f[4]);
			a->lon = atoi(f[5]);
			a->pref = strdup(f[6]);
			a->city = strdup(f[7]);
			a->adr = strdup(f[8]);
			ap_count = n;
		}
	}
	free(buf);
	if (!ok) clear_data();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_jp_co_galsalia_WifiConnect_APData_clearAPListDataNative(JNIEnv *env, jclass cls)
{
	clear_data();
}

JNIEXPORT void JNICALL Java_jp_co_galsalia_WifiConnect_APData_initNative(JNIEnv *env, jclass cls, jobjectArray prefs)
{
	int i;
	for (i = 0; i < pref_count; i++) free(pref_names[i]);
	free(pref_names);
	pref_count = (*env)->GetArrayLength(env, prefs);
	pref_names = calloc(pref_count, sizeof(char *));
	for (i = 0; i < pref_count; i++) {
		jstring s = (*env)->GetObjectArrayElement(env, prefs, i);
		pref_names[i] = utf8_chars(env, s);
		(*env)->DeleteLocalRef(env, s);
	}
}

JNIEXPORT void JNICALL Java_jp_co_galsalia_WifiConnect_APData_finishNative(JNIEnv *env, jclass cls)
{
	clear_data();
}

JNIEXPORT jint JNICALL Java_jp_co_galsalia_WifiConnect_APData_getAPListDataSizeNative(JNIEnv *env, jclass cls)
{
	return ap_count;
}

JNIEXPORT jstring JNICALL Java_jp_co_galsalia_WifiConnect_APData_getAPListDataVersionNative(JNIEnv *env, jclass cls)
{
	return utf8_string(env, version != NULL ? version : "");
}

static jobject geo_point(JNIEnv *env, int index)
{
	jclass gp = (*env)->FindClass(env, "com/google/android/maps/GeoPoint");
	jmethodID ctor = (*env)->GetMethodID(env, gp, "<init>", "(II)V");
	if (index < 0 || index >= ap_count) return (*env)->NewObject(env, gp, ctor, 0, 0);
	return (*env)->NewObject(env, gp, ctor, aps[index].lat, aps[index].lon);
}

static void set_string(JNIEnv *env, jobject obj, jclass c, const char *name, const char *value)
{
	jstring s = utf8_string(env, value);
	(*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, c, name, "Ljava/lang/String;"), s);
	(*env)->DeleteLocalRef(env, s);
}

JNIEXPORT jobject JNICALL Java_jp_co_galsalia_WifiConnect_APData_getAPListDataLocationNative(JNIEnv *env, jclass cls, jint index)
{
	return geo_point(env, index);
}

JNIEXPORT jobject JNICALL Java_jp_co_galsalia_WifiConnect_APData_getAPListDataNative(JNIEnv *env, jclass cls, jclass c, jint index)
{
	jobject ap = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	ap_t *a;
	if (index < 0 || index >= ap_count) return ap;
	a = &aps[index];
	(*env)->SetIntField(env, ap, (*env)->GetFieldID(env, c, "kbn", "I"), a->kbn);
	(*env)->SetIntField(env, ap, (*env)->GetFieldID(env, c, "cat", "I"), a->cat);
	set_string(env, ap, c, "aname", a->aname);
	set_string(env, ap, c, "uloc", a->uloc);
	set_string(env, ap, c, "pref", a->pref);
	set_string(env, ap, c, "city", a->city);
	set_string(env, ap, c, "adr", a->adr);
	(*env)->SetObjectField(env, ap, (*env)->GetFieldID(env, c, "location", "Lcom/google/android/maps/GeoPoint;"),
		geo_point(env, index));
	return ap;
}

static jobject int_list(JNIEnv *env, const int *idx, int n)
{
	jclass lc = (*env)->FindClass(env, "java/util/ArrayList");
	jclass ic = (*env)->FindClass(env, "java/lang/Integer");
	jobject list = (*env)->NewObject(env, lc, (*env)->GetMethodID(env, lc, "<init>", "(I)V"), n);
	jmethodID add = (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z");
	jmethodID value_of = (*env)->GetStaticMethodID(env, ic, "valueOf", "(I)Ljava/lang/Integer;");
	int i;
	for (i = 0; i < n; i++) {
		jobject v = (*env)->CallStaticObjectMethod(env, ic, value_of, idx[i]);
		(*env)->CallBooleanMethod(env, list, add, v);
		(*env)->DeleteLocalRef(env, v);
	}
	return list;
}

static double *near_dist;

static int by_distance(const void *a, const void *b)
{
	double d = near_dist[*(const int *)a] - near_dist[*(const int *)b];
	return d < 0 ? -1 : d > 0 ? 1 : *(const int *)a - *(const int *)b;
}

/* The APs inside lat +- dlat, lon +- dlon, nearest first; the window's shape scales longitude. */
JNIEXPORT jobject JNICALL Java_jp_co_galsalia_WifiConnect_APData_getNearAPsNative(
	JNIEnv *env, jclass cls, jint lat, jint lon, jint dlat, jint dlon)
{
	int *idx = malloc((ap_count + 1) * sizeof(int));
	double ratio = dlon > 0 ? (double)dlat / dlon : 1.0;
	int i, n = 0;
	jobject list;
	near_dist = malloc((ap_count + 1) * sizeof(double));
	for (i = 0; i < ap_count; i++) {
		double y = (double)aps[i].lat - lat, x = ((double)aps[i].lon - lon) * ratio;
		if (abs(aps[i].lat - lat) <= dlat && abs(aps[i].lon - lon) <= dlon) {
			near_dist[i] = x * x + y * y;
			idx[n++] = i;
		}
	}
	qsort(idx, n, sizeof(int), by_distance);
	list = int_list(env, idx, n);
	free(near_dist);
	free(idx);
	return list;
}

/* other_value, the last prefecture name, stands for an empty or unlisted prefecture. */
static int pref_matches(const char *want, const char *pref)
{
	int i;
	if (pref_count > 0 && strcmp(want, pref_names[pref_count - 1]) == 0) {
		if (*pref == '\0') return 1;
		for (i = 0; i < pref_count - 1; i++) {
			if (strcmp(pref, pref_names[i]) == 0) return 0;
		}
		return 1;
	}
	return strcmp(want, pref) == 0;
}

static int city_matches(const char *want, const char *city)
{
	if (pref_count > 0 && *city == '\0' && strcmp(want, pref_names[pref_count - 1]) == 0) return 1;
	return strcmp(want, city) == 0;
}

JNIEXPORT jobject JNICALL Java_jp_co_galsalia_WifiConnect_APData_getSelectedAPsNative(
	JNIEnv *env, jclass cls, jstring jpref, jstring jcity, jstring jloc)
{
	char *pref = utf8_chars(env, jpref);
	char *city = utf8_chars(env, jcity);
	char *loc = utf8_chars(env, jloc);
	int *idx = malloc((ap_count + 1) * sizeof(int));
	int i, j, n = 0;
	jobject list;

	for (i = 0; i < ap_count; i++) {
		ap_t *a = &aps[i];
		if (pref != NULL && !pref_matches(pref, a->pref)) continue;
		if (city == NULL && loc == NULL) {
			/* one AP for each city, in list order */
			for (j = 0; j < n && strcmp(aps[idx[j]].city, a->city) != 0; j++)
				;
			if (j < n) continue;
		} else {
			if (city != NULL && !city_matches(city, a->city)) continue;
			if (loc != NULL && !strstr(a->aname, loc) && !strstr(a->uloc, loc) && !strstr(a->city, loc)
				&& !strstr(a->adr, loc)) continue;
		}
		idx[n++] = i;
	}
	list = int_list(env, idx, n);
	free(idx);
	free(pref);
	free(city);
	free(loc);
	return list;
}
