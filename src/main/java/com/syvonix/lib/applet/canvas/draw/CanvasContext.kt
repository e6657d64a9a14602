/*
 * Turns lists of JSON drawing commands into Step objects and replays them onto an Android Canvas.
 * setActions parses each {method, data} entry through three factory maps, and each Step runs its
 * prepare step as soon as it is created, so its arguments are parsed then. applyActions then
 * queues the steps, runs finish on the new ones and calls invalidate on the host. draw runs the
 * queued steps once and keeps them as lastActions for later redraws. Every step shares one
 * StylePaint, two paths and a DrawState that can only be used between beginDraw and finishDraw;
 * the size scale set by size steps is reused by transforms, image export and pixel readback.
 */
package com.syvonix.lib.applet.canvas.draw

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import com.syvonix.lib.applet.canvas.CanvasHost
import com.syvonix.lib.applet.canvas.paint.action.DrawAction
import com.syvonix.lib.applet.canvas.paint.action.ImageDrawAction
import com.syvonix.lib.applet.canvas.paint.action.NoopDrawAction
import com.syvonix.lib.applet.canvas.paint.action.Step
import com.syvonix.lib.applet.canvas.paint.action.StepFactory
import com.syvonix.lib.applet.canvas.paint.action.StepGroup
import com.syvonix.lib.applet.canvas.style.CanvasStyle
import com.syvonix.lib.applet.canvas.path.RoundedPath
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.utils.AsyncChain
import com.syvonix.lib.applet.utils.MainHandler
import org.json.JSONArray
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.IntBuffer
import java.util.Stack
import kotlin.math.max
import kotlin.math.min

/**
 * Every Step built by this class's factories captures this instance, its shared paint and its
 * paths, so a step only makes sense when replayed through the context that created it.
 */
open class CanvasContext(private val iCanvas: CanvasHost) : com.syvonix.lib.applet.canvas.CanvasContext {

    companion object {
        /**
         * Keyword lists for line cap, line join and text alignment values.
         */
        internal val lineCaps = arrayOf("butt", "round", "square")
        internal val lineJoins = arrayOf("miter", "round", "bevel")
        internal val textAligns = arrayOf("start", "end", "left", "center", "right")
    }

    /**
     * Canvas save count taken at the start of each draw and restored at its end; putImageData
     * compares clipSaveCount against it.
     */
    private var saveCount = 0
    /**
     * True only while the clip factory is parsing its sub-commands. Path steps created in that
     * window bind tempPath instead of path, because the choice is made when the step is created,
     * not when it is drawn.
     */
    private var drawing = false
    /**
     * Latest setSize step seen by applyActions. A non-reserve replacement puts it at the front of
     * the new list so the logical size carries over.
     */
    private var sizeAction: Step? = null
    /** The size scale of the last draw: view pixels per canvas unit. */
    var scaleX = 1.0f
        private set
    var scaleY = 1.0f
        private set
    /**
     * Holds the pending path transform and the canvas save counts pushed by save steps; it throws
     * unless draw has set it to drawing.
     */
    private val drawState = DrawState()
    private val path = RoundedPath()
    private val tempPath = RoundedPath()
    /**
     * Stays -1 until the first clip is drawn; after that it holds the count returned by that
     * clip's canvas.save(), which putImageData restores to.
     */
    private var clipSaveCount = -1
    private val paint = StylePaint()
    /**
     * Steps waiting for the next draw; draw moves them into lastActions and empties this list.
     */
    private val actions = ArrayList<Step>()
    /**
     * Every step applied since the last non-reserve replacement; reserve calls append new steps to
     * a copy of this list.
     */
    private val savedActions = ArrayList<Step>()
    /**
     * Steps from the most recent draw that had pending work; they are replayed when draw finds
     * nothing pending.
     */
    private val lastActions = ArrayList<Step>()
    /**
     * Paint copies pushed by save steps and popped by restore steps, kept in step with
     * drawState.saveStack.
     */
    private val paintStack = Stack<StylePaint>()

    /**
     * Paint-state commands. Each factory reads its data once, when the step is created, and on
     * draw writes the result into the shared StylePaint. Later paths and text therefore pick up
     * the value only if this step ran before them in the same replay.
     */
    private val paintFactoryMap: Map<String, StepFactory> by lazy {
        mapOf(
            "setStrokeStyle" to newFactory { _, data ->
                LazyDrawAction.newBuilder { CanvasStyle.create(this, data) }
                    .onDraw { _, paint, style -> style.stroke(context, paint) }
                    .onRecycle(ResetStyleAction::invoke)
                    .attachTo(this)
            },
            "setFillStyle" to newFactory { _, data ->
                LazyDrawAction.newBuilder { CanvasStyle.create(this, data) }
                    .onDraw { _, paint, style -> style.fill(context, paint) }
                    .onRecycle(ClearStyleAction::invoke)
                    .attachTo(this)
            },
            "setLineWidth" to newFactory { _, data ->
                LazyDrawAction.newBuilder(StrokeWidthProvider(data))
                    .onDraw(StrokeWidthSetter::invoke)
                    .attachTo(this)
            },
            "setFont" to newFactory { _, data ->
                LazyDrawAction.newBuilder(FontSizeParser(data))
                    .onDraw(PositiveFontSizeSetter::invoke)
                    .attachTo(this)
            },
            "setFontSize" to newFactory { _, data ->
                LazyDrawAction.newBuilder(TextSizeProvider(data))
                    .onDraw(TextSizeSetter::invoke)
                    .attachTo(this)
            },
            "setFontStyle" to newFactory { _, data ->
                LazyDrawAction.newBuilder(FontStyleProvider(data))
                    .onDraw(FontStyleSetter::invoke)
                    .attachTo(this)
            },
            "setFontFamily" to newFactory { _, data ->
                LazyDrawAction.newBuilder(FontFamilyProvider(data))
                    .onDraw(FontFamilySetter::invoke)
                    .attachTo(this)
            },
            "setFontWeight" to newFactory { _, data ->
                LazyDrawAction.newBuilder(FontWeightProvider(data))
                    .onDraw(FontWeightSetter::invoke)
                    .attachTo(this)
            },
            "setLineCap" to newFactory { _, data ->
                LazyDrawAction.newBuilder(CapStringSupplier(data))
                    .onDraw(StrokeCapOp::invoke)
                    .attachTo(this)
            },
            "setLineDash" to newFactory { _, data ->
                LazyDrawAction.newBuilder(DashPathEffectProvider(data))
                    .onDraw(PathEffectSetter::invoke)
                    .attachTo(this)
            },
            "setLineJoin" to newFactory { _, data ->
                LazyDrawAction.newBuilder(StrokeJoinProvider(data))
                    .onDraw(StrokeJoinSetter::invoke)
                    .attachTo(this)
            },
            "setMiterLimit" to newFactory { _, data ->
                LazyDrawAction.newBuilder(MiterLimitProvider(data))
                    .onDraw(MiterLimitSetter::invoke)
                    .attachTo(this)
            },
            "setShadow" to newFactory { _, data ->
                LazyDrawAction.newBuilder(ShadowProvider(data))
                    .onDraw(ShadowSetter::invoke)
                    .attachTo(this)
            },
            "setTextAlign" to newFactory { _, data ->
                LazyDrawAction.newBuilder(TextAlignProvider(data))
                    .onDraw(TextAlignSetter::invoke)
                    .attachTo(this)
            },
            "setTextBaseline" to newFactory { _, data ->
                LazyDrawAction.newBuilder(TextBaselineProvider(data))
                    .onDraw(TextBaselineSetter::invoke)
                    .attachTo(this)
            },
            "setGlobalAlpha" to newFactory { _, data ->
                LazyDrawAction.newBuilder(GlobalAlphaProvider(data))
                    .onDraw(GlobalAlphaSetter::invoke)
                    .attachTo(this)
            },
            "setGlobalCompositeOperation" to newFactory { _, data ->
                LazyDrawAction.newBuilder(XferModeProvider(data))
                    .onDraw(XferModeSetter::invoke)
                    .attachTo(this)
            },
            // Unimplemented functions
            "setLineDashOffset" to newFactory { method, data ->
                createAction(UnsupportedAction(method, data))
            }
        )
    }

    /**
     * Path commands. strokePath, fillPath and clip each wrap a nested command list in one
     * StepGroup, and the group builds the path and then paints it in a single pass.
     */
    private val pathFactoryMap: Map<String, StepFactory> by lazy {
        mapOf(
            "strokePath" to newFactory { method, data ->
                val actions = parseActions(data).toMutableList()
                if (actions.isNotEmpty()) {
                    // Unless the caller starts with beginPath, a clearing step is put first so the
                    // stroke does not reuse segments left from an earlier path.
                    if (actions[0].name != "beginPath") {
                        actions.add(0, createPathAction(ClearPathOp))
                    }
                    // When the group has a state command, a step is added at index 0 that resets
                    // the canvas matrix to the size scale alone. The state transform applied below
                    // is then measured from that base and not from earlier rotate or translate
                    // steps.
                    if (actions.containsActionNamed("state")) {
                        actions.add(
                            0,
                            LazyDrawAction.newBuilder { Matrix() }
                                .onDraw { canvas, _, matrix ->
                                    canvas.getMatrix(matrix)
                                    matrix.reset()
                                    matrix.postScale(scaleX, scaleY)
                                    canvas.setMatrix(matrix)
                                }.attachTo(this)
                        )
                    }
                    // Last step of the group. If a state is pending, the canvas matrix becomes
                    // size scale times that state. For example, state scaleX 2 and a size scale of
                    // 3 give a canvas x scale of 6, and translateX 10 becomes 30 pixels.
                    actions.add(createPathAction { canvas, paint, path ->
                        drawState.current?.let { matrix ->
                            val m = matrix.matrix
                            canvas.getMatrix(m)
                            m.reset()
                            m.postScale(matrix.scaleX * scaleX, matrix.scaleY * scaleY)
                            m.postSkew(matrix.skewX, matrix.skewY)
                            m.postTranslate(matrix.translateX * scaleX, matrix.translateY * scaleY)
                            canvas.setMatrix(m)
                        }
                        canvas.drawPath(path, paint.applyStroke())
                        // Clears the pending state so the next path group starts without a
                        // transform.
                        drawState.current = null
                    })
                }
                // Empty nested data still yields a StepGroup, named after the method, that draws
                // nothing.
                StepGroup(actions).apply { name = method }
            },
            "fillPath" to newFactory { method, data ->
                val actions = parseActions(data).toMutableList()
                if (actions.isNotEmpty()) {
                    if (actions[0].name != "beginPath") {
                        // Mirrors strokePath, but the reset op is ResetFillPathOp and the matrix
                        // step ends up in front of it.
                        actions.add(0, createPathAction(ResetFillPathOp))
                    }
                    if (actions.containsActionNamed("state")) {
                        actions.add(
                            0,
                            LazyDrawAction.newBuilder { Matrix() }
                                .onDraw { canvas, _, matrix ->
                                    canvas.getMatrix(matrix)
                                    matrix.reset()
                                    matrix.postScale(scaleX, scaleY)
                                    canvas.setMatrix(matrix)
                                }.attachTo(this)
                        )
                    }
                    // Closes the figure unless the nested list already ends with closePath, so the
                    // fill covers a closed outline.
                    if (actions.last().name != "closePath") {
                        actions += createPathAction(ClosePathOp)
                    }
                    actions.add(createPathAction { canvas, paint, path ->
                        drawState.current?.let { matrix ->
                            val m = matrix.matrix
                            canvas.getMatrix(m)
                            m.reset()
                            m.postScale(matrix.scaleX * scaleX, matrix.scaleY * scaleY)
                            m.postSkew(matrix.skewX, matrix.skewY)
                            m.postTranslate(matrix.translateX * scaleX, matrix.translateY * scaleY)
                            canvas.setMatrix(m)
                        }
                        canvas.drawPath(path, paint.applyFill())
                        drawState.current = null
                    })
                }
                StepGroup(actions).apply { name = method }
            },
            "clip" to newFactory { method, data ->
                drawing = true
                tempPath.reset()
                val actions = parseActions(data).toMutableList()
                if (actions.isNotEmpty()) {
                    if (actions.containsActionNamed("state")) {
                        actions.add(
                            0,
                            LazyDrawAction.newBuilder { Matrix() }
                                .onDraw { canvas, _, matrix ->
                                    canvas.getMatrix(matrix)
                                    matrix.reset()
                                    matrix.postScale(scaleX, scaleY)
                                    canvas.setMatrix(matrix)
                                }.attachTo(this)
                        )
                    }
                    // A subpath close is added only when no closePath appears anywhere in the
                    // nested list.
                    if (!actions.containsActionNamed("closePath") && actions.last().name != "closePath") {
                        actions += createPathAction(CloseSubpathOp)
                    }
                    actions.add(createPathAction { canvas, _, path ->
                        val saveCount = canvas.save()
                        if (clipSaveCount < 0) {
                            clipSaveCount = saveCount
                        }
                        drawState.current?.let { matrix ->
                            val m = matrix.matrix
                            canvas.getMatrix(m)
                            m.reset()
                            m.postScale(matrix.scaleX * scaleX, matrix.scaleY * scaleY)
                            m.postSkew(matrix.skewX, matrix.skewY)
                            m.postTranslate(matrix.translateX * scaleX, matrix.translateY * scaleY)
                            canvas.setMatrix(m)
                        }
                        canvas.clipPath(path)
                        // tempPath is reused by every clip, so it is emptied once the clip region
                        // has been taken from it.
                        path.reset()
                        drawState.current = null
                    })
                }
                drawing = false
                StepGroup(actions).apply { name = method }
            },
            "state" to newFactory { method, data ->
                createStatefulAction(MatrixParamsSupplier(data)) { canvas, _, path, params ->
                    drawState.current?.let { path.transform(it.matrix) }
                    drawState.current = params
                }.apply { name = method }
            },
            "beginPath" to newFactory { _, _ ->
                createPathAction(RewindPathOp)
            },
            "closePath" to newFactory { _, _ ->
                createPathAction(CloseContourOp)
            },
            "moveTo" to newFactory { _, data ->
                createStatefulAction(PointSupplier(data), MoveToOp::invoke)
            },
            "lineTo" to newFactory { _, data ->
                createStatefulAction(OriginPointSupplier(data), LineToOp::invoke)
            },
            "rect" to newFactory { _, data ->
                createStatefulAction(RectArgsFactory(data), RectOp::invoke)
            },
            "arc" to newFactory { _, data ->
                createStatefulAction(ArcParamsSupplier(data), ArcOp::invoke)
            },
            "arcTo" to newFactory { _, data ->
                createStatefulAction(FiveValueSupplier(data), ArcToOp::invoke)
            },
            "bezierCurveTo" to newFactory { _, data ->
                createStatefulAction(SixValueSupplier(data), CubicToOp::invoke)
            },
            "quadraticCurveTo" to newFactory { _, data ->
                createStatefulAction(FourValueSupplier(data), QuadToOp::invoke)
            }
        )
    }

    private val canvasFactoryMap: Map<String, StepFactory> by lazy {
        mapOf(
            "setSize" to newFactory { _, data ->
                createAction(object : SizedDrawAction() {
                    // Runs from finish and stores the logical size given by the command.
                    override fun updateSize(paint: StylePaint, size: Size) {
                        size.setSize(data.optDouble(0).toFloat(), data.optDouble(1).toFloat())
                    }

                    // Runs only for a non-zero size. The canvas is cleared, the previous size
                    // scale is undone, and the new scale is computed and applied. For example, a
                    // 1080-pixel-wide canvas with a logical width of 360 gives scaleX 3.
                    override fun draw(canvas: Canvas, paint: StylePaint, size: Size) {
                        if (size.width != 0f && size.height != 0f) {
                            canvas.clear()
                            // beginDraw resets scaleX and scaleY to 1 before each draw, so on the
                            // first size step of a draw this undo is a no-op.
                            canvas.scale(1f / scaleX, 1f / scaleY)
                            scaleX = canvas.width / size.width
                            scaleY = canvas.height / size.height
                            canvas.scale(scaleX, scaleY)
                        }
                    }
                })
            },
            "clearRect" to newFactory { _, data ->
                createAction(ClearRectStep(data))
            },
            "fillText" to newFactory { _, data ->
                LazyDrawAction.newBuilder(TextArgsFactory(data))
                    .onDraw(FillTextOp::invoke)
                    .attachTo(this)
            },
            "strokeText" to newFactory { _, data ->
                LazyDrawAction.newBuilder(StrokeTextArgsFactory(data))
                    .onDraw(StrokeTextOp::invoke)
                    .attachTo(this)
            },
            "save" to newFactory { _, _ ->
                LazyDrawAction.newBuilder(PaintFactory)
                    .onDraw { canvas, paint, t ->
                        t.set(paint)
                        // Paint and canvas save counts are pushed together, so one restore pops
                        // one of each.
                        paintStack.push(t)
                        drawState.saveStack.push(canvas.save())
                    }
                    .attachTo(this)
            },
            "restore" to newFactory { _, _ ->
                createDrawAction { canvas, paint ->
                    if (paintStack.isEmpty()) return@createDrawAction
                    paint.set(paintStack.pop())
                    val saved = drawState.saveStack.pop()
                    canvas.restoreToCount(saved)
                }
            },
            "rotate" to newFactory { _, data ->
                createAction(RotateStep(data))
            },
            "scale" to newFactory { _, data ->
                LazyDrawAction.newBuilder(MatrixFactory(data))
                    .onDraw { canvas, _, q ->
                        canvas.getMatrix(q.matrix)
                        val m = q.matrix
                        m.preScale(q.scaleX, q.scaleY)
                        m.postSkew(q.skewX, q.skewY)
                        m.postTranslate(q.translateX * scaleX, q.translateY * scaleY)
                        canvas.setMatrix(q.matrix)
                    }
                    .attachTo(this)
            },
            "translate" to newFactory { _, data ->
                createAction(TranslateStep(data))
            },
            "setTransform" to newFactory { _, data ->
                createAction(object : LazyDrawAction<Transform>() {
                    override fun draw(canvas: Canvas, paint: StylePaint, q: Transform) {
                        val m = q.matrix
                        m.setValues(floatArrayOf(q.scaleX, q.skewX, q.translateX, q.skewY, q.scaleY, q.translateY, 0f, 0f, 1f))
                        m.postScale(scaleX, scaleY)
                        canvas.setMatrix(q.matrix)
                    }

                    // Data is read in [a, b, c, d, e, f] order: scaleX = a, skewY = b, skewX = c,
                    // scaleY = d, and e and f are the translation.
                    override fun create() = Transform(
                        data.optDouble(0).toFloat(),
                        data.optDouble(3).toFloat(),
                        data.optDouble(2).toFloat(),
                        data.optDouble(1).toFloat(),
                        data.optDouble(4).toFloat(),
                        data.optDouble(5).toFloat(),
                        Matrix()
                    )
                })
            },
            "transform" to newFactory { _, data ->
                createAction(object : LazyDrawAction<Transform>() {
                    override fun draw(canvas: Canvas, paint: StylePaint, q: Transform) {
                        canvas.getMatrix(q.matrix)
                        val m = q.matrix
                        // Concatenates onto the current canvas matrix, which already includes the
                        // size scale, so no extra scaling is applied here.
                        m.preConcat(Matrix().apply {
                            setValues(floatArrayOf(q.scaleX, q.skewX, q.translateX, q.skewY, q.scaleY, q.translateY, 0f, 0f, 1f))
                        })
                        canvas.setMatrix(q.matrix)
                    }

                    override fun create() = Transform(
                        data.optDouble(0).toFloat(),
                        data.optDouble(3).toFloat(),
                        data.optDouble(2).toFloat(),
                        data.optDouble(1).toFloat(),
                        data.optDouble(4).toFloat(),
                        data.optDouble(5).toFloat(),
                        Matrix()
                    )
                })
            },
            "drawImage" to newFactory { method, data ->
                val action = object : ImageDrawAction(context, data) {
                    override fun drawBitmap(
                        canvas: Canvas,
                        result: Bitmap,
                        srcRect: Rect,
                        dstRectF: RectF,
                        paint: StylePaint
                    ) {
                        // Draws the loaded bitmap from srcRect into dstRectF, using the paint's
                        // fill and stroke settings.
                        FinAppTrace.d(
                            "Canvas2DContext",
                            "onDrawImage(${getCanvasView().getCanvasId()} - $method)"
                        )
                        canvas.drawBitmap(result, srcRect, dstRectF, paint.applyFillAndStroke())
                    }
                }
                action.load(context) {
                    FinAppTrace.d(
                        "Canvas2DContext",
                        "execute(${getCanvasView().getCanvasId()} - $method)"
                    )
                    invalidate()
                }
                createAction(action)
            },
            "preloadImage" to newFactory { method, data ->
                createAction(UnsupportedAction(method, data))
            }
        )
    }

    /**
     * Merges the three maps into one lookup used by parseActions. On a shared key the later map
     * wins, with canvas over path over paint.
     */
    private val actionFactoryMap: HashMap<String, StepFactory> by lazy {
        hashMapOf<String, StepFactory>().apply {
            putAll(paintFactoryMap)
            putAll(pathFactoryMap)
            putAll(canvasFactoryMap)
        }
    }

    /**
     * Forwards to the host view's Context; ImageDrawAction and the style factories read it through
     * this property.
     */
    val context: Context
        get() = getCanvasView().getContext()

    private fun finishDraw() {
        drawState.setIsDrawing(false)
    }

    /**
     * Resets the size scale and the shared paint, then unlocks DrawState, so every draw starts
     * from the same base state.
     */
    private fun beginDraw() {
        scaleX = 1.0f
        scaleY = 1.0f
        paint.reset()
        drawState.setIsDrawing(true)
    }

    override fun getCanvasView(): CanvasHost {
        return iCanvas
    }

    /**
     * Measures with the shared paint as the last draw left it, so font commands only count after
     * they have been drawn.
     */
    fun measureText(text: String): Float {
        return getDrawingPaint().measureText(text)
    }

    private fun getDrawingPaint(): StylePaint {
        return paint
    }

    fun invalidate() {
        getCanvasView().destroy()
    }

    /**
     * Clears every step list and the saved paint copies; the steps in each list go through
     * clearSteps.
     */
    fun clearActions() {
        lastActions.clearSteps()
        savedActions.clearSteps()
        actions.clearSteps()
        paintStack.clear()
    }

    fun onSizeChanged(w: Int, h: Int) {
    }

    /**
     * Returns RGBA bytes, 4 per pixel, in logical units. The view bitmap is scaled down by the
     * size scale and then cropped. The width and height are clamped to that logical size minus the
     * offset: a logical width of 360, sx = 300 and sw = 200 give w = 60.
     */
    fun getImageData(sx: Int, sy: Int, sw: Int, sh: Int): ImageData {
        // The logical size is the host's pixel size divided by the size scale; for example, 1080
        // pixels at scaleX 3 gives 360.
        val width = (getCanvasView().getWidth() / scaleX).toInt()
        val height = (getCanvasView().getHeight() / scaleY).toInt()
        var w = min(width - sx, sw)
        var h = min(height - sy, sh)
        // The host must return a bitmap here; a null result throws NullPointerException.
        var bitmap = getCanvasView().getBitmap()!!
        val scaleBitmap = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width / scaleX).toInt(),
            (bitmap.height / scaleY).toInt(),
            true
        )
        // Bitmap.createBitmap throws IllegalArgumentException if the crop is empty or falls
        // outside the scaled bitmap, for example when sx is at or past the logical width.
        val outBitmap: Bitmap = Bitmap.createBitmap(scaleBitmap, sx, sy, w, h)
        val bytes: ByteArray = bitmapToBytes(outBitmap)
        bitmap.recycle()
        scaleBitmap.recycle()
        outBitmap.recycle()
        return ImageData(bytes, outBitmap.width, outBitmap.height)
    }

    fun putImageData(
        rgbaBytes: ByteArray,
        width: Int,
        height: Int,
        dx: Float,
        dy: Float,
        dirtyX: Int,
        dirtyY: Int,
        dirtyWidth: Int,
        dirtyHeight: Int
    ) {
        // The dirty rectangle is clamped to the image. For example, width 100, dirtyX 10 and
        // dirtyWidth 200 give right 100 and dstWidth 90, and with dx 5 the destination spans 15 to
        // 105.
        val right = min(dirtyX + dirtyWidth, width)
        val bottom = min(dirtyY + dirtyHeight, height)
        val srcRect = Rect(dirtyX, dirtyY, right, bottom)
        val dstWidth = right - dirtyX
        val dstHeight = bottom - dirtyY
        val dstLeft = dx + dirtyX
        val dstTop = dy + dirtyY
        val dstRect = RectF(dstLeft, dstTop, dstWidth + dstLeft, dstHeight + dstTop)
        // The bitmap is built when the step is created. Bytes are reordered to ARGB and read as
        // big-endian ints, which matches the 0xAARRGGBB pixel ints setPixels expects. rgbaBytes
        // must hold at least width * height * 4 bytes.
        val step = LazyDrawAction.newBuilder<Bitmap> {
            val argb: ByteBuffer =
                ByteBuffer.wrap(rotateBytesRight(rgbaBytes)).order(ByteOrder.BIG_ENDIAN)
            val intBuff: IntBuffer = argb.asIntBuffer()
            val array = IntArray(rgbaBytes.size / 4).also { intBuff.get(it) }
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                setPixels(array, 0, width, 0, 0, width, height)
            }
        }.onDraw { canvas, paint, bitmap ->
            if (clipSaveCount > saveCount) {
                canvas.restoreToCount(clipSaveCount)
            }
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint.applyFillAndStroke())
        }.onRecycle(BitmapRecycler::invoke)
            .attachTo(this)
        // Appended with reserve, so the pixels are drawn on top of every saved step.
        applyActions(listOf(step), true)
    }

    /**
     * getPixels yields one ARGB int per pixel; ByteBuffer writes big-endian, giving A, R, G, B
     * bytes, which are then reordered to RGBA.
     */
    fun bitmapToBytes(bitmap: Bitmap): ByteArray {
        val array = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(array, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val argb: ByteBuffer = ByteBuffer.allocate(array.size * 4)
        argb.asIntBuffer().put(array)
        return rotateBytesLeft(argb.array())
    }

    // ARGB -> RGBA
    private fun rotateBytesLeft(argb: ByteArray): ByteArray {
        if (argb.size % 4 != 0) {
            throw IllegalArgumentException("Illegal argument argb, size must be times of 4")
        }
        // Output bytes are input bytes 1, 2, 3 and 0 of each group of four.
        val bytes = ByteArray(argb.size)
        var index = 0
        while (index < bytes.size) {
            val a = argb[index]
            val r = argb[index + 1]
            val g = argb[index + 2]
            val b = argb[index + 3]
            bytes[index] = r
            bytes[index + 1] = g
            bytes[index + 2] = b
            bytes[index + 3] = a
            index += 4
        }
        return bytes
    }

    // RGBA -> ARGB
    private fun rotateBytesRight(argb: ByteArray): ByteArray {
        if (argb.size % 4 != 0) {
            throw IllegalArgumentException("Illegal argument argb, size must be times of 4")
        }
        // Output bytes are input bytes 3, 0, 1 and 2 of each group of four, so R, G, B, A becomes
        // A, R, G, B.
        val bytes = ByteArray(argb.size)
        var index = 0
        while (index < bytes.size) {
            val a = argb[index]
            val r = argb[index + 1]
            val g = argb[index + 2]
            val b = argb[index + 3]
            bytes[index] = b
            bytes[index + 1] = a
            bytes[index + 2] = r
            bytes[index + 3] = g
            index += 4
        }
        return bytes
    }

    override fun exportToFile(
        tempDir: File,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        destWidth: Int,
        destHeight: Int,
        fileType: String,
        quality: Float,
        onSuccess: (File) -> Unit,
        onFail: (Throwable) -> Unit
    ) {
        // The crop rectangle is given in logical units and is multiplied by the size scale to get
        // pixels.
        val isPng = IsPngCheck(fileType)
        val sx = (x * scaleX).toInt()
        val sy = (y * scaleY).toInt()
        val sw = (width * scaleX).toInt()
        val sh = (height * scaleY).toInt()
        // -1 means keep the source size, for example sw 300 when width is 100 and scaleX is 3.
        val dw = if (destWidth == -1) sw else destWidth
        val dh = if (destHeight == -1) sh else destHeight
        // Maps a 0 to 1 quality onto 0 to 100: 0.92 gives 92, and 1.5 is clamped to 100.
        val desiredQuality = max(0, min((quality * 100).toInt(), 100))
        val bitmap = Bitmap.createBitmap(
            getCanvasView().getWidth(),
            getCanvasView().getHeight(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.save()
        // Uses the same draw as the view, so any pending steps are drawn into this bitmap and
        // moved to lastActions.
        draw(canvas)
        canvas.restore()
        // Saving runs asynchronously; onSuccess or onFail is called through the wrappers once the
        // task ends.
        AsyncChain.create(SaveBitmapTask(bitmap, sx, sy, sw, sh, dw, dh, tempDir, fileType, isPng, desiredQuality))
            .onSuccess(FileCallbackWrapper(onSuccess))
            .onError(ErrorCallbackWrapper(onFail))
            .start()
    }

    /**
     * Draws the pending steps once and remembers them; with nothing pending, it replays the last
     * drawn list so redraws keep their content.
     */
    fun draw(canvas: Canvas) {
        // If MainHandler is not ready, nothing is drawn and pending steps stay queued.
        if (!MainHandler.isReady()) {
            return
        }

        beginDraw()
        saveCount = canvas.save()
        if (actions.isNotEmpty()) {
            for (action in actions) {
                action.draw(canvas)
            }
            lastActions.clear()
            lastActions.addAll(actions)
            actions.clear()
        } else if (lastActions.isNotEmpty()) {
            for (action in lastActions) {
                action.draw(canvas)
            }
        }
        // Restores every save made by the steps, such as clips and save commands, so nothing
        // carries over to the next draw.
        canvas.restoreToCount(saveCount)
        finishDraw()
    }

    /**
     * Public entry for a batch of commands; reserve true appends to what is already saved, and
     * false replaces it.
     */
    fun setActions(actions: JSONArray, reserve: Boolean) {
        applyActions(parseActions(actions), reserve)
    }

    /**
     * Each entry needs a "method" string and a "data" array; getJSONObject, getString and
     * getJSONArray throw JSONException if they are missing. Unknown methods become logging steps
     * so the list keeps its order.
     */
    private fun parseActions(actionsData: JSONArray): List<Step> {
        val list = ArrayList<Step>(actionsData.length())
        for (i in 0 until actionsData.length()) {
            val actionData = actionsData.getJSONObject(i)
            val method = actionData.getString("method")
            val data = actionData.getJSONArray("data")
            val action = actionFactoryMap[method]?.create(method, data)
                ?: createAction(UnsupportedAction(method, data))
            list += action
        }
        return list
    }

    /**
     * With reserve, the new steps go after the saved ones. Without reserve, an empty list replays
     * the saved steps, and a non-empty list replaces them with a size step put first.
     */
    private fun applyActions(list: List<Step>, reserve: Boolean) {
        actions.clear()
        if (reserve) {
            actions.addAll(savedActions)
            actions.addAll(list)
        } else {
            if (list.isEmpty()) {
                actions.addAll(savedActions)
            } else {
                actions.addAll(list)
                // Reuses the last setSize step if there is one; otherwise it builds SizeInit,
                // which takes the view size in density-independent units.
                sizeAction?.let {
                    actions.add(0, it)
                } ?: createAction(object : SizedDrawAction() {
                    override fun updateSize(paint: StylePaint, size: Size) {
                        // For example, 1080 pixels at density 3 give a logical width of 360, and
                        // the draw step then sets scaleX to 3.
                        val density = getCanvasView().getContext().resources.displayMetrics.density
                        size.setSize(
                            getCanvasView().getWidth().toFloat() / density,
                            getCanvasView().getHeight().toFloat() / density
                        )
                    }

                    override fun draw(canvas: Canvas, paint: StylePaint, size: Size) {
                        scaleX = canvas.width / size.width
                        scaleY = canvas.height / size.height
                        canvas.scale(scaleX, scaleY)
                    }
                }).apply {
                    name = "SizeInit"
                    actions.add(0, this)
                    // Runs the action's finish, so updateSize fills in the size before the first draw.
                    this.finish()
                }
            }
        }
        if (actions.isNotEmpty()) {
            savedActions.clear() // savedActions == actions
            savedActions.addAll(actions)
            // finish runs only on the newly parsed steps; saved ones were finished when they first
            // arrived.
            list.forEach {
                it.finish()
                if ("setSize" == it.name) {
                    this.sizeAction = it
                }
            }
            invalidate()
        }
    }

    private fun List<Step>.containsActionNamed(name: String): Boolean = any { it.name == name }

    private fun newFactory(block: (String, JSONArray) -> Step): StepFactory =
        StepFactoryAdapter(block)

    /**
     * Wraps the action with the shared paint and runs its prepare step at once, so creation-time
     * parsing happens here.
     */
    private fun createAction(action: DrawAction): Step = NamedAction(action, paint).apply { create() }

    private fun createDrawAction(block: (Canvas, StylePaint) -> Unit): Step =
        createAction(CanvasStepAdapter(block))

    /**
     * The path is chosen when the step is created, so a step built during clip parsing always
     * draws into tempPath.
     */
    private fun createPathAction(block: (Canvas, StylePaint, RoundedPath) -> Unit): Step =
        LazyDrawAction.newBuilder { if (drawing) tempPath else path }
            .onDraw(block)
            .attachTo(this)

    /**
     * The supplier runs once, at creation; its value is paired with the chosen path and passed to
     * the op on every draw.
     */
    private fun <T> createStatefulAction(
        block0: () -> T,
        block1: (Canvas, StylePaint, RoundedPath, T) -> Unit
    ): Step =
        LazyDrawAction.newBuilder { Pair(if (drawing) tempPath else path, block0()) }
            .onDraw { canvas, paint, pair -> block1(canvas, paint, pair.first, pair.second) }
            .attachTo(this)

    /**
     * Maps Step calls onto DrawAction: create runs prepare, and finish, draw and
     * release pass straight through.
     */
    class NamedAction(private val action: DrawAction, private val paint: StylePaint) : Step {
        // Empty unless a factory names the step; the path groups read this name to look for
        // beginPath, closePath and state.
        override var name: String = ""

        override fun finish() {
            action.finish(paint)
        }

        fun create() {
            action.prepare(paint)
        }

        override fun draw(canvas: Canvas) {
            action.draw(canvas, paint)
        }

        override fun release() {
            action.release()
        }
    }

    /**
     * Logs an error at each lifecycle stage and draws nothing.
     */
    class UnsupportedAction(private val method: String, private val data: JSONArray) : NoopDrawAction() {
        override fun prepare(paint: StylePaint) {
            FinAppTrace.e("Canvas2DContext", "onCreate - Not supported action(method=$method, data=$data)")
        }

        override fun finish(paint: StylePaint) {
            FinAppTrace.e("Canvas2DContext", "onPrepare - Not supported action(method=$method, data=$data)")
        }

        override fun draw(canvas: Canvas, paint: StylePaint) {
            FinAppTrace.e("Canvas2DContext", "onDraw - Not supported action(method=$method, data=$data)")
        }

        override fun release() {
            FinAppTrace.e("Canvas2DContext", "onRecycle - Not supported action(method=$method, data=$data)")
        }
    }

    /**
     * Creates its value once, in prepare; finish and draw then use that value, and release
     * recycles it and drops it. Calling finish or draw before prepare, or after release, throws
     * NullPointerException.
     */
    abstract class LazyDrawAction<T> : DrawAction {
        companion object {
            fun <T> newBuilder(extraCreatorBlock: () -> T): Builder<T> = Builder(extraCreatorBlock)
        }

        private var value: T? = null

        final override fun prepare(paint: StylePaint) {
            val created = create()
            value = created
            onCreate(paint, created!!)
        }

        final override fun finish(paint: StylePaint) {
            onPrepare(paint, value!!)
        }

        final override fun draw(canvas: Canvas, paint: StylePaint) {
            draw(canvas, paint, value!!)
        }

        /**
         * Safe to repeat: the recycle hook runs only while a value is held.
         */
        final override fun release() {
            value?.let { onRecycle(it) }
            value = null
        }

        open fun onCreate(paint: StylePaint, value: T) {
        }

        abstract fun create(): T

        open fun onPrepare(paint: StylePaint, value: T) {
        }

        abstract fun draw(canvas: Canvas, paint: StylePaint, value: T)

        open fun onRecycle(value: T) {
        }

        /**
         * Collects lambdas for a one-off LazyDrawAction; only onDraw and onRecycle can be set
         * through it.
         */
        class Builder<T>(extraCreatorBlock: () -> T) {
            private var creator: (() -> T)? = extraCreatorBlock
            private var createBlock: ((StylePaint, T) -> Unit)? = null
            private var prepareBlock: ((StylePaint, T) -> Unit)? = null
            private var drawBlock: ((Canvas, StylePaint, T) -> Unit)? = null
            private var recycleBlock: ((T) -> Unit)? = null
            fun onDraw(block: (Canvas, StylePaint, T) -> Unit) = apply { drawBlock = block }
            fun onRecycle(block: (T) -> Unit) = apply { recycleBlock = block }
            fun build(): LazyDrawAction<T> = object : LazyDrawAction<T>() {
                override fun onCreate(paint: StylePaint, value: T) {
                    createBlock?.invoke(paint, value)
                    createBlock = null
                }

                override fun create(): T {
                    // The creator is dropped after its first use, so a built action can create its
                    // value only once.
                    return creator!!().also { creator = null }
                }

                override fun draw(canvas: Canvas, paint: StylePaint, value: T) {
                    drawBlock?.invoke(canvas, paint, value)
                }

                // Drops the draw block and runs the recycle block once, so a released action no
                // longer paints anything.
                override fun onRecycle(value: T) {
                    drawBlock = null
                    recycleBlock?.invoke(value)
                    recycleBlock = null
                }

                override fun onPrepare(paint: StylePaint, value: T) {
                    prepareBlock?.invoke(paint, value)
                    prepareBlock = null
                }
            }

            /**
             * Builds the action and wraps it via createAction, which also runs its creation step.
             */
            fun attachTo(context: CanvasContext): Step = context.createAction(build())
        }
    }

    /**
     * Keeps a size that starts at 0 by 0. finish fills it in through updateSize, and draw passes
     * it on, so finish must run before the first draw.
     */
    abstract class SizedDrawAction : DrawAction {
        private var size = Size(0.0f, 0.0f)

        override fun prepare(paint: StylePaint) {
        }

        final override fun finish(paint: StylePaint) {
            updateSize(paint, size)
        }

        final override fun draw(canvas: Canvas, paint: StylePaint) {
            draw(canvas, paint, size)
        }

        override fun release() {
        }

        abstract fun updateSize(paint: StylePaint, size: Size)
        abstract fun draw(canvas: Canvas, paint: StylePaint, size: Size)
    }

    class ImageData(val bytes: ByteArray, val width: Int, val height: Int)

    class Size(width: Float, height: Float) {
        var width = width
            private set
        var height = height
            private set

        fun setSize(width: Float, height: Float) {
            this.width = width
            this.height = height
        }
    }

    /**
     * current and saveStack throw IllegalStateException outside draw; beginDraw and finishDraw
     * switch that on and off.
     */
    class DrawState {
        private var isDrawing = false

        /**
         * Path transform set by a state step and cleared by the next stroke, fill or clip.
         */
        var current: MatrixData? = null
            get() {
                checkDrawing()
                return field
            }
            set(value) {
                checkDrawing()
                field = value
            }

        val saveStack: Stack<Int> = Stack()
            get() {
                checkDrawing()
                return field
            }

        private fun checkDrawing() {
            if (!isDrawing) {
                throw IllegalStateException("All fields are only accessible during drawing. Set isDrawing field before use fields.")
            }
        }

        fun setIsDrawing(isDrawing: Boolean) {
            this.isDrawing = isDrawing
        }
    }

    /**
     * One state command's transform parameters, in logical units.
     */
    class MatrixData(val scaleX: Float, val scaleY: Float, val skewX: Float, val skewY: Float, val translateX: Float, val translateY: Float) {
        private val transformMatrix = Matrix()

        init {
            Matrix()
        }

        /**
         * Rebuilds one shared Matrix on every read, applying scale, then skew, then translate;
         * callers that change the returned matrix affect only that read.
         */
        val matrix: Matrix
            get() {
                val m = transformMatrix
                m.reset()
                m.postScale(scaleX, scaleY)
                m.postSkew(skewX, skewY)
                m.postTranslate(translateX, translateY)
                return m
            }
    }

    /**
     * A bounding square around the center; for example, x 50, y 50 and radius 20 give 30, 30, 70,
     * 70.
     */
    class ArcData(x: Float, y: Float, radius: Float, val startAngle: Float, val endAngle: Float) {
        val bounds = RectF(x - radius, y - radius, x + radius, y + radius)
    }

    data class TextData(val text: String, val x: Float, val y: Float, val maxWidth: Float)

    /**
     * Turns origin and size into edges; for example, x 10 and width 20 give left 10 and right 30.
     */
    class RectData(x: Float, y: Float, width: Float, height: Float) {
        val bounds = RectF(x, y, x + width, y + height)
    }

    data class PointData(val x: Float, val y: Float)

    data class ArcToData(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val radius: Float)

    data class BezierData(
        val cp1x: Float,
        val cp1y: Float,
        val cp2x: Float,
        val cp2y: Float,
        val x: Float,
        val y: Float
    )

    /**
     * Affine values for setTransform and transform, plus a Matrix that their draw steps reuse.
     */
    data class Transform(
        val scaleX: Float,
        val scaleY: Float,
        val skewX: Float,
        val skewY: Float,
        val translateX: Float,
        val translateY: Float,
        val matrix: Matrix
    )

    data class QuadraticData(val cpx: Float, val cpy: Float, val x: Float, val y: Float)
}
