// The second applet's service layer: it goes back, with data, to the applet that opened it.
ServiceJSBridge.subscribe("goBack", function () {
  ServiceJSBridge.invoke("navigateBackMiniProgram", {extraData: {from: "second"}});
});
