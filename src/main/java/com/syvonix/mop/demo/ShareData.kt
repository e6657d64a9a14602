package com.syvonix.mop.demo

/** An applet's share, as the SDK hands it to the host: the page and its title and description. */
class ShareData(val params: Params) {

    class Params(val path: String?, val title: String?, val desc: String?)
}
