// The sample subpackage's service code: the SDK injects it into the service when a page of the
// subpackage first opens.
ServiceJSBridge.subscribe("openMoreDetail", function () {
  ServiceJSBridge.invoke("navigateTo", {url: "/pages/detail"});
});
