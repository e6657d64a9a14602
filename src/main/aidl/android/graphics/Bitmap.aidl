// The framework's Bitmap, declared for aidl, which has no framework.aidl here
package android.graphics;

parcelable Bitmap;
