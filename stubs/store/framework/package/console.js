// Minimal console page for the store stand-in's base library: the SDK loads it into the vConsole
// web view and hands it, through FinChatJSBridge.subscribeHandler, what the service publishes to
// that view; each event is listed as a line. "hide" asks the SDK to close the console.
(function (global) {
  var native = global.PageJSBridgeNative || {};
  global.FinChatJSBridge = {
    subscribeHandler: function (event, data) {
      if (event === "onVConsoleEvent") return;
      var line = document.createElement("pre");
      line.textContent = event + " " + JSON.stringify(data);
      document.body.appendChild(line);
    }
  };
  document.addEventListener("DOMContentLoaded", function () {
    var hide = document.createElement("button");
    hide.textContent = "hide";
    hide.onclick = function () { if (native.invoke) native.invoke("hideVConsole", "{}", null); };
    document.body.appendChild(hide);
  });
})(window);
