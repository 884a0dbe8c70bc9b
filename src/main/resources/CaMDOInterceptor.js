// Logs method, URL, status and duration of each XMLHttpRequest of a web view.
(function (p) {
    var open = p.open, send = p.send;
    p.open = function (method, url) {
        this.camdo = method + ' ' + url;
        return open.apply(this, arguments);
    };
    p.send = function () {
        var xhr = this, start = Date.now();
        xhr.addEventListener('loadend', function () {
            console.log('CaMDO ' + xhr.camdo + ' ' + xhr.status + ' ' + (Date.now() - start) + 'ms');
        });
        return send.apply(this, arguments);
    };
})(XMLHttpRequest.prototype);
