/*
 * Static helpers that build strings and StringBuilders for messages, log or trace them, wrap
 * failures as JSON through the applet callback library, and pass arguments through argument
 * checks. The methods share no state. Methods that take a builder append to the caller's
 * StringBuilder, so its contents grow with each call, and several also return its full text.
 */
package app.util;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.text.TextSource;

import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.display.q;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.tencent.mm.opensdk.utils.Log;

import e.o.c.g;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class CanvasAttributes {
    /**
     * Size is subtracted before scaling, so the offset is added unscaled; for example,
     * normalizedValue 5, size 2, scale 3 and offset 1 give (5-2)*3+1 = 10.
     */
    public static float scaleAndOffset(float normalizedValue, float size, float scale, float offset) {
        return (normalizedValue - size) * scale + offset;
    }

    /**
     * Uses the raw IEEE bit pattern, so 0.0f and -0.0f give different results; the sum and the
     * product wrap silently on int overflow.
     */
    public static int hashFloat(float value, int seed, int multiplier) {
        return (Float.floatToIntBits(value) + seed) * multiplier;
    }

    public static String concat(String left, String right) {
        return left + right;
    }

    public static String concatThree(String left, String middle, String right) {
        return left + middle + right;
    }

    /**
     * Mutates the caller's builder, so calling it twice with the same builder keeps both appends
     * in the returned text.
     */
    public static String appendIntAndString(StringBuilder builder, int value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendTwo(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String appendPositionDescription(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }

    public static StringBuilder newBuilder(String initial) {
        return new StringBuilder().append(initial);
    }

    public static StringBuilder newBuilderWithInt(String prefix, int value, String suffix) {
        return new StringBuilder().append(prefix).append(value).append(suffix);
    }

    public static StringBuilder newBuilderPair(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    public static StringBuilder newBuilderTriple(String first, String second, String third) {
        return new StringBuilder().append(first).append(second).append(third);
    }

    /**
     * The failure text is method and message joined with no separator, so "scan" and "fail" become
     * "scanfail"; type is passed to apiFail first.
     */
    public static JSONObject apiFailure(String method, String message, String type) {
        return CallbackHandlerKt.apiFail(type, method + message);
    }

    /**
     * The arguments reach q.a in reverse order, primary first, and its Integer result is unboxed
     * with intValue().
     */
    public static int pickInt(int fallback, Integer primary) {
        return q.a(primary, fallback).intValue();
    }

    /**
     * A null exception message is appended as the text "null", and then the builder's whole
     * contents are logged, not just the message.
     */
    public static void logError(Exception error, StringBuilder builder, String tag) {
        builder.append(error.getMessage());
        Log.e(tag, builder.toString());
    }

    public static void traceConcat(String message, String suffix, String tag) {
        FinAppTrace.d(tag, message + suffix);
    }

    /**
     * Only the first length elements of args reach the format, and a length beyond args pads with
     * nulls, which format prints as "null". The formatted text goes to g.b with type before it is
     * traced.
     */
    public static void formatAndLog(Object[] args, int length, String format, String type, String tag) {
        String value = String.format(format, Arrays.copyOf(args, length));
        g.b(value, type);
        FinAppTrace.d(tag, value);
    }

    /**
     * Each argument is passed to g.f together with the string that follows it, in declaration
     * order.
     */
    public static void checkNotNullParams(String name, String appId, JSONObject params, String paramsName, ICallback callback, String callbackName) {
        g.f(name, appId);
        g.f(params, paramsName);
        g.f(callback, callbackName);
    }

    /**
     * The separator is a char, so it is appended as a character rather than as its numeric code.
     */
    public static void appendWithChar(StringBuilder builder, String first, char separator, String second) {
        builder.append(first);
        builder.append(separator);
        builder.append(second);
    }

    public static void traceAppend(StringBuilder builder, String value, String tag) {
        builder.append(value);
        FinAppTrace.d(tag, builder.toString());
    }

    /**
     * Makes the same three g.f calls as checkNotNullParams and then returns name.hashCode(), which
     * throws if name is null.
     */
    public static int checkAndHash(String name, String appId, JSONObject params, String paramsName, ICallback callback, String callbackName) {
        g.f(name, appId);
        g.f(params, paramsName);
        g.f(callback, callbackName);
        return name.hashCode();
    }

    public static String appendViewInfo(RecyclerView recyclerView, StringBuilder builder) {
        builder.append(recyclerView.A());
        return builder.toString();
    }

    public static String appendSourceText(TextSource textSource, StringBuilder builder) {
        builder.append(textSource.getText());
        return builder.toString();
    }

    /**
     * Generates a random version 4 UUID in its 36-character text form and passes it to g.b with
     * type before returning it.
     */
    public static String randomUuid(String type) {
        String uuid = UUID.randomUUID().toString();
        g.b(uuid, type);
        return uuid;
    }

    public static String concatInt(String appId, int value) {
        return appId + value;
    }

    public static String concatLong(String appId, long value) {
        return appId + value;
    }

    /**
     * Fragment is converted to text through String.valueOf, so a null fragment appears as "null".
     */
    public static String concatFragment(String appId, Fragment fragment, String suffix) {
        return appId + fragment + suffix;
    }
}
