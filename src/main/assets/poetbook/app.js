// The book page: every action goes through HafezNative.request(id, action, paramsJson) and its
// answer comes back as window.HafezData.reply(id, data, error).
(function () {
  "use strict";
  var pending = {};
  var nextId = 1;
  var state = { collection: null, page: null, reader: "reader_one", open: false };

  function $(id) { return document.getElementById(id); }

  function call(action, params) {
    return new Promise(function (resolve, reject) {
      var id = "h" + nextId++;
      pending[id] = { resolve: resolve, reject: reject };
      window.HafezNative.request(id, action, JSON.stringify(params || {}));
    });
  }

  window.HafezData = {
    reply: function (id, data, error) {
      var waiter = pending[id];
      if (!waiter) return;
      delete pending[id];
      if (error) waiter.reject(error); else waiter.resolve(data);
    }
  };

  function text(element, value) { element.textContent = value; return element; }
  function make(tag, value, className) {
    var element = document.createElement(tag);
    if (value !== undefined) text(element, value);
    if (className) element.className = className;
    return element;
  }
  function showError(error) { text($("error"), "خطا: " + error); }
  function clearError() { text($("error"), ""); }
  function verses(target, page) {
    target.innerHTML = "";
    target.appendChild(make("h2", page.title || ""));
    (page.verses || []).forEach(function (line) { target.appendChild(make("p", line, "verse")); });
  }

  function loadState() {
    return call("state").then(function (data) {
      var list = $("collections");
      list.innerHTML = "";
      data.catalogue.forEach(function (item) {
        var button = make("button", item.title + " (" + item.pages + " صفحه)");
        button.onclick = function () { openCollection(item.collection, item.title); };
        list.appendChild(button);
      });
      text($("status"), (data.premium ? "اشتراک فعال است" : "نسخهٔ رایگان") + (data.offline ? " · آفلاین" : "")
        + " · فال باقی‌مانده: " + data.remaining);
    }, showError);
  }

  function openCollection(collection, title) {
    clearError();
    state.collection = collection;
    state.open = true;
    $("reader").hidden = false;
    text($("reader-title"), title);
    call("pages", { collection: collection, start: 0, count: 12 }).then(function (data) {
      var list = $("pages");
      list.innerHTML = "";
      data.pages.forEach(function (item) {
        var button = make("button", (item.locked ? "🔒 " : "") + "صفحهٔ " + (item.page + 1));
        button.onclick = function () { openPage(item.page); };
        list.appendChild(button);
      });
    }, showError);
  }

  function openPage(page) {
    clearError();
    state.page = page;
    call("page", { collection: state.collection, page: page }).then(function (data) {
      verses($("page"), data);
      $("page").appendChild(make("button", "متن کامل شعر")).onclick = function () {
        call("poem", { poem_id: data.poem_id }).then(function (poem) { verses($("page"), poem); }, showError);
      };
    }, showError);
  }

  function closeReader() {
    state.open = false;
    $("reader").hidden = true;
    $("audio").pause();
    $("audio").hidden = true;
  }

  $("close-reader").onclick = closeReader;

  $("play").onclick = function () {
    if (state.page === null) return;
    call("prepareNarration", { mode: "page", collection: state.collection, page: state.page, part: "poem", reader: state.reader })
      .then(function (data) {
        var audio = $("audio");
        audio.hidden = false;
        audio.src = data.src;
        audio.play();
        call("haptic", { kind: "done" });
      }, showError);
  };

  $("fortune").onclick = function () {
    clearError();
    call("haptic", { kind: "hold" });
    call("fortune", { request_id: "f" + Date.now() }).then(function (data) {
      verses($("fortune-result"), data);
      $("fortune-result").appendChild(make("p", data.interpretation, "muted"));
    }, showError);
  };

  function showDownload(data) {
    text($("download-state"), data.status + (data.total ? " · " + ((data.done || 0) + (data.missing || 0)) + " از " + data.total : "")
      + (data.error ? " · " + data.error : "") + (data.message ? " · " + data.message : ""));
  }
  $("download-start").onclick = function () {
    call("startAudioDownload", { collections: ["golestan"], reader: state.reader, wifi_only: true }).then(showDownload, showError);
  };
  $("download-pause").onclick = function () { call("pauseAudioDownload").then(showDownload, showError); };

  function showAccount(data) {
    text($("account-state"), data.logged_in ? "شماره: " + data.phone_hint : "وارد نشده‌ای");
  }
  $("login").onclick = function () { call("supportLogin").then(showAccount, showError); };
  $("logout").onclick = function () { call("accountLogout").then(function () { return call("accountInfo"); }).then(showAccount, showError); };

  Array.prototype.forEach.call(document.querySelectorAll(".buy, .restore"), function (button) {
    button.onclick = function () {
      clearError();
      call(button.className === "buy" ? "purchase" : "restore", { provider: button.getAttribute("data-provider") }).catch(showError);
    };
  });
  $("gift").onclick = function () {
    call("gift", { code: $("gift-code").value }).then(function () { text($("billing-message"), "هدیه ثبت شد."); }, showError);
  };

  function showThread(data) {
    var thread = $("thread");
    thread.innerHTML = "";
    (data.messages || []).forEach(function (message) {
      thread.appendChild(make("p", (message.from === "support" ? "پشتیبانی: " : "شما: ") + message.text));
      if (message.from === "support") call("supportRead", { id: message.id });
    });
  }
  $("support-send").onclick = function () {
    call("supportSend", { text: $("support-text").value }).then(showThread, showError);
  };
  $("notify").onclick = function () { call("messageNotifications"); };

  function loadMessages() {
    return call("appContent").then(function (data) {
      var list = $("notices");
      list.innerHTML = "";
      (data.content.notices || []).forEach(function (notice) {
        list.appendChild(make("p", notice.title + ": " + notice.body, data.seen.indexOf(notice.id) >= 0 ? "muted" : ""));
        call("noticeSeen", { id: notice.id });
      });
    }, showError);
  }

  $("audio-file").onchange = function (event) {
    var file = event.target.files[0];
    if (file) {
      $("audio").hidden = false;
      $("audio").src = URL.createObjectURL(file);
    }
  };

  window.HafezApp = {
    back: function () {
      if (state.open) { closeReader(); return true; }
      return false;
    },
    onBilling: function (event) {
      text($("billing-message"), event.message || (event.purchase ? "خرید ثبت شد." : ""));
    }
  };
  window.HafezSupport = {
    open: function () { call("supportSync").then(showThread, showError); $("messages").scrollIntoView(); }
  };
  window.HafezRemote = {
    notice: function (id) { loadMessages(); }
  };

  call("accountInfo").then(showAccount);
  call("info").then(function (data) { text($("billing-message"), data.billing.message || ""); });
  call("audioDownloadState").then(showDownload);
  loadState();
  loadMessages();
})();
