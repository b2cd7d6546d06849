// The TV page script: shows the state TvActivity pushes and the bridge's metrics.
(function () {
  'use strict';
  var native = window.BradaRexNative;
  var status = document.getElementById('status');
  var metrics = document.getElementById('metrics');
  var state = { visible: true, exitPrompt: false, message: '' };

  function show() {
    if (state.message) status.textContent = state.message;
    else if (state.exitPrompt) status.textContent = 'Выйти из BradaRex TV?';
    else status.textContent = state.visible ? 'Готово' : 'Приложение свёрнуто';
  }

  window.addEventListener('error', function (event) {
    if (native) native.reportError(String(event.message));
  });

  window.__bradarexLifecycle = function (visible) { state.visible = visible; show(); };
  window.__bradarexExitPrompt = function (open) { state.exitPrompt = open; show(); };
  window.__bradarexTerminated = function (message) { state.message = 'Игра остановлена: ' + message; show(); };
  window.__bradarexInterrupted = function (message) { state.message = 'Игра прервана: ' + message; show(); };

  if (!native) { status.textContent = 'Мост приложения недоступен'; return; }
  // The WebView opens no link, so the address is shown for a browser on this TV.
  var source = document.getElementById('source');
  source.href = native.sourceUrl();
  source.textContent += ': ' + native.sourceUrl();
  show();
  setInterval(function () {
    var reply = JSON.parse(native.request('{"command":"metrics"}'));
    if (reply.ok) metrics.textContent = [reply.value.text, reply.value.status, reply.value.error].filter(Boolean).join('\n');
  }, 500);
}());
