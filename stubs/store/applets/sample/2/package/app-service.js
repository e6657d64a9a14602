// The sample applet beta's service layer: answers the pages' taps and reads the system info.
ServiceJSBridge.subscribe("onAppLaunch", function () {
  ServiceJSBridge.invoke("getSystemInfo", {}, function (res) {
    ServiceJSBridge.publish("systemInfo", res);
  });
});
