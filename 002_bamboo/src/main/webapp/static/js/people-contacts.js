/*
 * Small helpers for the people, console user and contact pages: form-encoded requests to the
 * JSON endpoints, the error lists they answer (HTTP 404 with [{errorMessage}], 403 when access is
 * denied) and table rows built with DOM calls only (never innerHTML), so stored text is shown as text.
 * A page sets PC.base (the context path) and may override PC.text with its own labels.
 */
var PC = {
	base: '',
	text: {
		denied: 'Access denied.',
		failed: 'The request failed',
		confirmDelete: 'Delete this record?',
		none: 'No records.',
		saved: 'Saved.',
		deleted: 'Deleted.',
		edit: 'Edit',
		rename: 'Rename',
		del: 'Delete'
	},

	/** Encodes {name: value or [values]} or [[name, value], ...] as a form body / query string. */
	encode: function (params) {
		var parts = [];
		var add = function (k, v) {
			parts.push(encodeURIComponent(k) + '=' + encodeURIComponent(v === null || v === undefined ? '' : v));
		};
		if (!params) {
			return '';
		}
		if (Array.isArray(params)) {
			params.forEach(function (p) { add(p[0], p[1]); });
		} else {
			Object.keys(params).forEach(function (k) {
				var v = params[k];
				if (Array.isArray(v)) {
					v.forEach(function (x) { add(k, x); });
				} else {
					add(k, v);
				}
			});
		}
		return parts.join('&');
	},

	/** Sends a GET (params in the query) or POST (params form-encoded); done(status, text, xhr). */
	send: function (method, path, params, done) {
		var url = PC.base + path;
		var body = null;
		var qs = PC.encode(params);
		if (method === 'GET') {
			if (qs) {
				url += (url.indexOf('?') < 0 ? '?' : '&') + qs;
			}
		} else {
			body = qs;
		}
		var xhr = new XMLHttpRequest();
		xhr.open(method, url);
		if (body !== null) {
			xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
		}
		xhr.onload = function () { done(xhr.status, xhr.responseText, xhr); };
		xhr.onerror = function () { done(0, '', xhr); };
		xhr.send(body);
	},

	get: function (path, params, done) { PC.send('GET', path, params, done); },
	post: function (path, params, done) { PC.send('POST', path, params, done); },

	json: function (text) {
		try {
			return JSON.parse(text);
		} catch (e) {
			return null;
		}
	},

	/** True for a 2xx answer that is not the login page (an expired session redirects there). */
	ok: function (status, text) {
		return status >= 200 && status < 300 && !(text && text.indexOf('j_spring_security_check') >= 0);
	},

	/** The messages of a failed answer: the endpoint's error list, or a generic text. */
	messages: function (status, text) {
		if (status === 403) {
			return [PC.text.denied];
		}
		var list = PC.json(text);
		if (Array.isArray(list) && list.length && list[0] && list[0].errorMessage !== undefined) {
			return list.map(function (e) { return e.errorMessage; });
		}
		return [PC.text.failed + ' (HTTP ' + status + ').'];
	},

	/** Shows messages in el, as errors or (ok) as a success note. */
	show: function (el, messages, ok) {
		el.textContent = '';
		el.className = ok ? 'success' : 'errors';
		(messages || []).forEach(function (m) {
			var d = document.createElement('div');
			d.textContent = m;
			el.appendChild(d);
		});
	},

	/** Shows the outcome of a request in el; returns true when it succeeded. */
	report: function (el, status, text, okMessage) {
		if (PC.ok(status, text)) {
			PC.show(el, okMessage ? [okMessage] : [], true);
			return true;
		}
		PC.show(el, PC.messages(status, text), false);
		return false;
	},

	el: function (tag, text, attrs) {
		var e = document.createElement(tag);
		if (text !== undefined && text !== null) {
			e.textContent = text;
		}
		if (attrs) {
			Object.keys(attrs).forEach(function (k) { e.setAttribute(k, attrs[k]); });
		}
		return e;
	},

	link: function (text, href) {
		return PC.el('a', text, { href: href });
	},

	button: function (text, onclick, cls) {
		var b = PC.el('button', text, { type: 'button' });
		if (cls) {
			b.className = cls;
		}
		b.onclick = onclick;
		return b;
	},

	/** Adds a row of cells (strings or nodes) to tbody. */
	row: function (tbody, cells) {
		var tr = document.createElement('tr');
		cells.forEach(function (c) {
			var td = document.createElement('td');
			if (c === null || c === undefined) {
				c = '';
			}
			if (typeof c === 'object' && c.nodeType) {
				td.appendChild(c);
			} else if (Array.isArray(c)) {
				c.forEach(function (n, i) {
					if (i > 0) {
						td.appendChild(document.createTextNode(' '));
					}
					td.appendChild(n);
				});
			} else {
				td.textContent = String(c);
			}
			tr.appendChild(td);
		});
		tbody.appendChild(tr);
		return tr;
	},

	/** Clears tbody and adds one "no records" row spanning cols columns. */
	empty: function (tbody, cols) {
		tbody.textContent = '';
		var tr = PC.row(tbody, [PC.text.none]);
		tr.firstChild.setAttribute('colspan', cols);
	},

	/** The display part of a "millis;dd/MM/yyyy HH:mm" lastModified value. */
	modified: function (value) {
		if (!value) {
			return '';
		}
		var i = String(value).indexOf(';');
		return i >= 0 ? String(value).substring(i + 1) : String(value);
	},

	/** The rows of a list answer: either a bare array or an object with items. */
	items: function (data) {
		if (Array.isArray(data)) {
			return data;
		}
		return data && Array.isArray(data.items) ? data.items : [];
	}
};
