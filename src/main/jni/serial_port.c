/*
 * Native side of the serial port classes: open(path, baudrate, flags) and close().
 * Built once per class, with JNI_CLASS set to serial (libPuttingSensor.so) or
 * serialForCoin (libCoinSensor.so).
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

#define JNI_NAME2(cls, name) Java_com_zennorex_SmartScreenPutting_##cls##_##name
#define JNI_NAME(cls, name) JNI_NAME2(cls, name)

static speed_t getBaudrate(jint baudrate)
{
	switch (baudrate) {
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	default: return (speed_t) -1;
	}
}

JNIEXPORT jobject JNICALL JNI_NAME(JNI_CLASS, open)(JNIEnv *env, jobject thiz, jstring path, jint baudrate, jint flags)
{
	speed_t speed = getBaudrate(baudrate);
	if (speed == (speed_t) -1)
		return NULL;

	const char *pathUtf = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(pathUtf, O_RDWR | O_NOCTTY | flags);
	(*env)->ReleaseStringUTFChars(env, path, pathUtf);
	if (fd < 0)
		return NULL;

	struct termios cfg;
	if (tcgetattr(fd, &cfg) != 0) {
		close(fd);
		return NULL;
	}
	cfmakeraw(&cfg);
	cfsetispeed(&cfg, speed);
	cfsetospeed(&cfg, speed);
	if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
		close(fd);
		return NULL;
	}

	jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	jmethodID fdInit = (*env)->GetMethodID(env, fdClass, "<init>", "()V");
	jfieldID descriptorId = (*env)->GetFieldID(env, fdClass, "fd", "I");
	jobject fileDescriptor = (*env)->NewObject(env, fdClass, fdInit);
	(*env)->SetIntField(env, fileDescriptor, descriptorId, (jint) fd);
	return fileDescriptor;
}

JNIEXPORT void JNICALL JNI_NAME(JNI_CLASS, close)(JNIEnv *env, jobject thiz)
{
	jclass serialClass = (*env)->GetObjectClass(env, thiz);
	jfieldID mFdId = (*env)->GetFieldID(env, serialClass, "mFd", "Ljava/io/FileDescriptor;");
	jobject mFd = (*env)->GetObjectField(env, thiz, mFdId);
	if (mFd == NULL)
		return;

	jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	jfieldID descriptorId = (*env)->GetFieldID(env, fdClass, "fd", "I");
	close((*env)->GetIntField(env, mFd, descriptorId));
}
