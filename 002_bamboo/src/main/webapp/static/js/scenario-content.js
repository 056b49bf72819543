/*
 * Plain helpers for the pages of a scenario's content (roles, teams, activities, activity
 * categories, role responsibilities, relocation sites, role assignments): JSON lists, the copy,
 * rename and delete endpoints, and the screen-type fragments loaded into a form.
 *
 * The endpoints answer validation errors with HTTP 404 and a JSON list of {errorMessage}, and a
 * data-group denial with 403. Texts shown by the script come from the page (ScenarioContent.texts),
 * so they follow the message bundle.
 */
var ScenarioContent = (function () {

	var texts = {
		denied: 'You do not have access to this record.',
		failed: 'The request failed.',
		empty: 'No records.',
		rename: 'New name:',
		copy: 'Name of the copy:',
		confirmDelete: 'Delete this record?',
		edit: 'Edit',
		renameButton: 'Rename',
		copyButton: 'Copy',
		deleteButton: 'Delete',
		loading: 'Loading...'
	};

	function encode(params) {
		var parts = [];
		for (var key in params) {
			if (params.hasOwnProperty(key) && params[key] !== null && params[key] !== undefined) {
				parts.push(encodeURIComponent(key) + '=' + encodeURIComponent(params[key]));
			}
		}
		return parts.join('&');
	}

	/** Sends a request; done(status, parsed JSON or null, raw text). */
	function request(method, url, params, done) {
		var xhr = new XMLHttpRequest();
		var body = encode(params || {});
		if (method === 'GET' && body) {
			url += (url.indexOf('?') < 0 ? '?' : '&') + body;
			body = null;
		}
		xhr.open(method, url);
		if (method === 'POST') {
			xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
		}
		xhr.onload = function () {
			var data = null;
			try {
				data = JSON.parse(xhr.responseText);
			} catch (e) {
				data = null;
			}
			done(xhr.status, data, xhr.responseText);
		};
		xhr.onerror = function () {
			done(0, null, '');
		};
		xhr.send(body);
	}

	/** The messages to show for a failed answer. */
	function errorMessages(status, data) {
		if (status === 404 && data && data.length) {
			var messages = [];
			for (var i = 0; i < data.length; i++) {
				messages.push(data[i].errorMessage);
			}
			return messages;
		}
		if (status === 403) {
			return [texts.denied];
		}
		return [texts.failed + ' (' + status + ')'];
	}

	/** Shows messages in the element with the given id (an empty list clears it). */
	function showMessages(elementId, messages) {
		var element = document.getElementById(elementId);
		if (!element) {
			return;
		}
		element.innerHTML = '';
		for (var i = 0; i < messages.length; i++) {
			var line = document.createElement('div');
			line.textContent = messages[i];
			element.appendChild(line);
		}
	}

	/** "1700000000000;17/12/2026 04:05" gives "17/12/2026 04:05". */
	function lastModified(value) {
		if (!value) {
			return '';
		}
		var at = value.indexOf(';');
		return at < 0 ? value : value.substring(at + 1);
	}

	function button(label, onClick) {
		var b = document.createElement('button');
		b.type = 'button';
		b.textContent = label;
		b.onclick = onClick;
		return b;
	}

	/**
	 * A list page. options:
	 *   tbody, errors: element ids; url: the JSON list endpoint; params: its parameters
	 *   (searchCriteria.dependentId ...); search: id of a search box bound to
	 *   searchCriteria.searchField (optional);
	 *   columns: functions item -> text, after the name column; editUrl: item -> URL of the edit
	 *   page; links: functions item -> {label, href} added to the actions (optional);
	 *   entity: the form's entity path ("role"), fromParam: "fromRoleId";
	 *   copyUrl, renameUrl, deleteUrl: the JSON endpoints (any may be left out); extra: parameters
	 *   sent with every post (e.g. the scenario).
	 */
	function list(options) {
		function reload() {
			var params = {};
			for (var key in options.params) {
				if (options.params.hasOwnProperty(key)) {
					params[key] = options.params[key];
				}
			}
			var search = options.search && document.getElementById(options.search);
			if (search && search.value) {
				params['searchCriteria.searchField'] = search.value;
			}
			request('GET', options.url, params, function (status, data) {
				if (status !== 200 || !data) {
					showMessages(options.errors, errorMessages(status, data));
					return;
				}
				render(data.items || []);
			});
		}

		function post(url, params) {
			var all = {};
			var key;
			for (key in options.extra || {}) {
				if (options.extra.hasOwnProperty(key)) {
					all[key] = options.extra[key];
				}
			}
			for (key in params) {
				if (params.hasOwnProperty(key)) {
					all[key] = params[key];
				}
			}
			request('POST', url, all, function (status, data) {
				if (status === 200) {
					showMessages(options.errors, []);
					reload();
				} else {
					showMessages(options.errors, errorMessages(status, data));
				}
			});
		}

		function render(items) {
			var tbody = document.getElementById(options.tbody);
			tbody.innerHTML = '';
			if (!items.length) {
				var row = tbody.insertRow(-1);
				var cell = row.insertCell(-1);
				cell.colSpan = 3 + (options.columns || []).length;
				cell.textContent = texts.empty;
				return;
			}
			items.forEach(function (item) {
				var row = tbody.insertRow(-1);
				row.setAttribute('data-id', item.id);
				var name = row.insertCell(-1);
				var link = document.createElement('a');
				link.href = options.editUrl(item);
				link.textContent = item.name;
				name.appendChild(link);
				(options.columns || []).forEach(function (column) {
					row.insertCell(-1).textContent = column(item) || '';
				});
				row.insertCell(-1).textContent = lastModified(item.lastModified);
				var actions = row.insertCell(-1);
				(options.links || []).forEach(function (make) {
					var l = make(item);
					var a = document.createElement('a');
					a.href = l.href;
					a.textContent = l.label;
					actions.appendChild(a);
					actions.appendChild(document.createTextNode(' '));
				});
				if (options.renameUrl) {
					actions.appendChild(button(texts.renameButton, function () {
						var value = window.prompt(texts.rename, item.name);
						if (value !== null) {
							var params = {};
							params[options.fromParam] = item.id;
							params[options.entity + '.name'] = value;
							post(options.renameUrl, params);
						}
					}));
				}
				if (options.copyUrl) {
					actions.appendChild(button(texts.copyButton, function () {
						var value = window.prompt(texts.copy, item.name);
						if (value !== null) {
							var params = {};
							params[options.fromParam] = item.id;
							params[options.entity + '.name'] = value;
							post(options.copyUrl, params);
						}
					}));
				}
				if (options.deleteUrl) {
					actions.appendChild(button(texts.deleteButton, function () {
						if (window.confirm(texts.confirmDelete + ' ' + item.name)) {
							var params = {};
							params[options.entity + '.id'] = item.id;
							post(options.deleteUrl, params);
						}
					}));
				}
			});
		}

		if (options.search) {
			var box = document.getElementById(options.search);
			if (box && box.form) {
				box.form.onsubmit = function () {
					reload();
					return false;
				};
			}
		}
		reload();
		return { reload: reload };
	}

	/**
	 * Loads a fragment (GET url with params) into the element with the given id, then calls
	 * after(element) if given.
	 */
	function load(elementId, url, params, after) {
		var element = document.getElementById(elementId);
		element.textContent = texts.loading;
		request('GET', url, params, function (status, data, text) {
			if (status === 200) {
				element.innerHTML = text;
				if (after) {
					after(element);
				}
			} else {
				element.innerHTML = '';
				var p = document.createElement('p');
				p.className = 'errors';
				p.textContent = errorMessages(status, data).join(' ');
				element.appendChild(p);
			}
		});
	}

	/**
	 * The screen-type part of an activity, role responsibility or home screen content form: when
	 * the select changes, the fragment of that screen type is loaded into the target element.
	 * On the first load, the values the form holds (the stored ones, or those of a refused save) are
	 * put into the loaded fields of the same name.
	 */
	function screenFragment(selectId, targetId, url, params, kept) {
		var select = document.getElementById(selectId);
		var first = true;
		function show() {
			var all = {};
			for (var key in params) {
				if (params.hasOwnProperty(key)) {
					all[key] = params[key];
				}
			}
			all['screen.code'] = select.value;
			load(targetId, url, all, function (element) {
				if (!first || !kept) {
					return;
				}
				for (var name in kept) {
					if (kept.hasOwnProperty(name) && kept[name] !== undefined && kept[name] !== null) {
						var field = element.querySelector('[name="' + name + '"]');
						if (field) {
							field.value = kept[name];
						}
					}
				}
			});
		}
		select.onchange = function () {
			first = false;
			show();
		};
		show();
	}

	return {
		texts: texts,
		request: request,
		errorMessages: errorMessages,
		showMessages: showMessages,
		list: list,
		load: load,
		screenFragment: screenFragment
	};
})();
