/* Page helper object injected before every evaluation (R.raw.actions). Values returned to Java must be JSON-serialisable. */
var Khipu = (function () {
    function frames(win, out) {
        for (var i = 0; i < win.frames.length; i++) {
            try {
                var f = win.frames[i];
                if (f.document) {
                    out.push(f);
                    frames(f, out);
                }
            } catch (e) {
                /* cross-origin frame: not readable */
            }
        }
        return out;
    }

    return {
        lastAlert: [''],

        findAll: function (selector, frameName) {
            var doc = document;
            if (frameName) {
                var all = frames(window, []);
                doc = null;
                for (var i = 0; i < all.length && !doc; i++) {
                    var el = all[i].frameElement;
                    if (all[i].name === frameName || (el && el.id === frameName)) doc = all[i].document;
                }
                if (!doc) return [];
            }
            return doc.querySelectorAll(selector);
        },

        getHtml: function () {
            var html = {'main-frame': {url: window.location.href, source: document.documentElement.outerHTML}};
            var all = frames(window, []);
            for (var i = 0; i < all.length; i++) {
                html[all[i].name || ('frame-' + i)] = {url: all[i].location.href, source: all[i].document.documentElement.outerHTML};
            }
            return html;
        },

        getAlertMessage: function () {
            return this.lastAlert ? String(this.lastAlert[0]) : '';
        }
    };
})();
