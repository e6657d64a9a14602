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
  global.injectHtml = function (parent, html, id) {
    var holder = document.createElement("div");
    holder.innerHTML = html.content;
    Array.prototype.forEach.call(holder.querySelectorAll("script"), function (s) {
      var script = document.createElement("script");
      script.src = s.src;
      parent.appendChild(script);
    });
  };
})(window);
