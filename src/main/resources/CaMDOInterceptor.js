// CA DX APM SDK: logs method, URL, status and duration of each XMLHttpRequest of a web view.
(function () {
    var open = XMLHttpRequest.prototype.open, send = XMLHttpRequest.prototype.send;
    XMLHttpRequest.prototype.open = function (method, url) {
        this._camdo = { method: method, url: url };
        return open.apply(this, arguments);
    };
    XMLHttpRequest.prototype.send = function () {
        var xhr = this, start = Date.now();
        xhr.addEventListener('loadend', function () {
            console.log('CaMDO ' + xhr._camdo.method + ' ' + xhr._camdo.url + ' ' + xhr.status + ' ' + (Date.now() - start) + 'ms');
        });
        return send.apply(this, arguments);
    };
})();
