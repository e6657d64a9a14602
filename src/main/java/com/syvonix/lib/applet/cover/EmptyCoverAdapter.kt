/*
 * A cover adapter with no content: onAttach adds no views and parameter changes are ignored, so
 * its cover draws nothing of its own.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

class EmptyCoverAdapter(
    context: Context,
    iCover: Cover<EmptyCoverAdapter>,
    coverView: FrameLayout
) : BaseCover(context, iCover, coverView) {

    override fun onAttach(contentView: FrameLayout) {
    }

    override fun onCoverParamsChanged(coverParams: CoverParams) {
    }
}
