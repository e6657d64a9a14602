// Minimal base library for the store stand-in: the service bridge that applet service code and
// the SDK talk through (window.injectHtml, ServiceJSBridge.invoke/subscribe/invokeCallbackHandler).
(function (global) {
  var callbacks = {}, handlers = {}, nextId = 1;
  var native = global.ServiceJSBridgeNative || global.__serviceBridge || {};
  global.ServiceJSBridge = {
    invoke: function (event, params, callback) {
      var id = nextId++;
      callbacks[id] = callback;
      if (native.invoke) native.invoke(event, JSON.stringify(params || {}), id);
    },
    invokeCallbackHandler: function (id, result) {
      var callback = callbacks[id];
      delete callbacks[id];
      if (callback) callback(typeof result === "string" ? JSON.parse(result) : result);
    },
    on: function (event, handler) { handlers[event] = handler; },
    subscribe: function (event, handler) { handlers[event] = handler; },
    subscribeHandler: function (event, data) {
      var handler = handlers[event];
      if (handler) handler(typeof data === "string" ? JSON.parse(data) : data);
    },
    publish: function (event, params, webviewIds) {
      if (native.publish) native.publish(event, JSON.stringify(params || {}), JSON.stringify(webviewIds || []));
    }
  };
  // Adds the scripts of the given HTML and, once they have all run, tells the SDK under the given id.
  global.injectHtml = function (parent, html, id) {
    var holder = document.createElement("div");
    holder.innerHTML = html.content;
    var scripts = holder.querySelectorAll("script"), left = scripts.length;
    var done = function () {
      if (--left <= 0 && native.invoke) native.invoke("injectHtmlCallback", JSON.stringify({callbackId: id}), "");
    };
    Array.prototype.forEach.call(scripts, function (s) {
      var script = document.createElement("script");
      script.src = s.src;
      script.onload = script.onerror = done;
      parent.appendChild(script);
    });
    if (!scripts.length) done();
  };
})(window);
