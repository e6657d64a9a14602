// The sample applet's service layer: answers the pages' taps and reads the system info.
ServiceJSBridge.subscribe("onAppLaunch", function () {
  ServiceJSBridge.invoke("getSystemInfo", {}, function (res) {
    ServiceJSBridge.publish("systemInfo", res);
  });
});
ServiceJSBridge.subscribe("openDetail", function () {
  ServiceJSBridge.invoke("navigateTo", {url: "/pages/detail"});
});
ServiceJSBridge.subscribe("openMore", function () {
  ServiceJSBridge.invoke("navigateTo", {url: "/sub/pages/more"});
});
