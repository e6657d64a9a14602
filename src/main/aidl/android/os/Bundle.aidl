// The framework's Bundle, declared for aidl, which has no framework.aidl here
package android.os;

parcelable Bundle;
