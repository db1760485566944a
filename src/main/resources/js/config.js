// Config page of the GitHub macros: lists, adds, edits and deletes tokens, checks a URL and changes the
// settings through the plugin's REST resources.
document.addEventListener('DOMContentLoaded', function () {
    var base = location.pathname.replace(/\/plugins\/servlet\/.*$/, '') + '/rest/github-macros/1.0';
    var field = function (id) { return document.getElementById(id); };

    function show(text) {
        field('message').textContent = text;
    }

    function fail(error) {
        show(error.message);
    }

    function call(method, path, body) {
        return fetch(base + path, {
            method: method,
            headers: {'Content-Type': 'application/json'},
            body: body && JSON.stringify(body)
        }).then(function (response) {
            if (!response.ok) {
                throw new Error(method + ' ' + path + ' failed: ' + response.status);
            }
            return response.status === 204 ? null : response.json();
        });
    }

    function button(parent, label, onClick) {
        var element = document.createElement('button');
        element.type = 'button';
        element.textContent = label;
        element.addEventListener('click', onClick);
        parent.appendChild(element);
    }

    function clearForm() {
        field('token-form').reset();
        field('token-id').value = '';
        field('token-value').disabled = false;
    }

    function load() {
        call('GET', '/token').then(function (tokens) {
            var body = document.querySelector('#tokens tbody');
            body.textContent = '';
            tokens.forEach(function (token) {
                var row = body.insertRow();
                [token.id, token.name, token.url].forEach(function (value) {
                    row.insertCell().textContent = value;
                });
                var actions = row.insertCell();
                button(actions, 'Edit', function () {
                    field('token-id').value = token.id;
                    field('token-name').value = token.name;
                    field('token-url').value = token.url;
                    field('token-value').disabled = true;
                });
                button(actions, 'Delete', function () {
                    call('DELETE', '/token?id=' + token.id).then(load, fail);
                });
            });
        }, fail);
    }

    field('token-form').addEventListener('submit', function (event) {
        event.preventDefault();
        var token = {name: field('token-name').value, url: field('token-url').value};
        var saved;
        if (field('token-id').value) {
            token.id = parseInt(field('token-id').value, 10);
            saved = call('PUT', '/token', token);
        } else {
            token.token = field('token-value').value;
            saved = call('POST', '/token', token);
        }
        saved.then(function () {
            clearForm();
            show('Token saved.');
            load();
        }, fail);
    });

    field('check-url').addEventListener('click', function () {
        call('GET', '/token/validate-url?url=' + encodeURIComponent(field('token-url').value)).then(function (result) {
            show(result.valid ? 'The URL is valid.' : result.suggestion ? 'The URL redirects to ' + result.suggestion : result.error);
        }, fail);
    });

    field('resolve-private-urls').addEventListener('change', function () {
        call(this.checked ? 'PUT' : 'DELETE', '/settings/resolve-private-urls').then(function () {
            show('Setting saved.');
        }, fail);
    });

    field('save-limit').addEventListener('click', function () {
        call('PUT', '/settings/global-limit-lines/' + encodeURIComponent(field('global-limit-lines').value)).then(function () {
            show('Setting saved.');
        }, fail);
    });

    load();
});
