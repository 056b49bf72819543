/*
 * Organisation screens (offices, departments, titles, positions, data groups, console groups,
 * reference data, BES servers): plain JavaScript for their pages.
 *
 * - Organisation.list(config): fills a list table from its JSON list endpoint, with a search form,
 *   links to the edit page and rename / delete buttons posting to the JSON endpoints. The table's
 *   data-* attributes carry the URLs and the labels (HTML-escaped by the JSP, so no escaping here).
 * - Organisation.dialog(...): loads a create/edit dialog fragment (department/title) into a <dialog>
 *   and posts its form to the JSON save endpoint.
 * - Organisation.people(containerId): a person picker for "assignTo" checkboxes on the edit pages.
 *
 * Answers of the JSON endpoints: a list of {errorMessage} with HTTP 404 for validation errors,
 * 403 for a data-group denial; on success a JSON object or the plain text "success".
 */
var Organisation = (function () {
	'use strict';

	function encode(params) {
		return Object.keys(params).map(function (key) {
			var value = params[key] == null ? '' : params[key];
			return encodeURIComponent(key) + '=' + encodeURIComponent(value);
		}).join('&');
	}

	/** GET (body null) or POST a url-encoded body; resolves to {ok, status, data}. */
	function send(url, body) {
		var options = { method: body == null ? 'GET' : 'POST', credentials: 'same-origin', headers: {} };
		if (body != null) {
			options.body = body;
			options.headers['Content-Type'] = 'application/x-www-form-urlencoded; charset=UTF-8';
		}
		return fetch(url, options).then(function (response) {
			return response.text().then(function (text) {
				var data = text;
				try {
					data = text ? JSON.parse(text) : null;
				} catch (notJson) {
					// "success" and HTML pages are not JSON
				}
				return { ok: response.ok && !/\/login\.html/.test(response.url), status: response.status, data: data };
			});
		});
	}

	/** The messages of a refused answer, or the fallback label for its status. */
	function errorMessages(result, labels) {
		var messages = [];
		if (Array.isArray(result.data)) {
			result.data.forEach(function (error) {
				if (error && error.errorMessage) {
					messages.push(error.errorMessage);
				}
			});
		}
		if (!messages.length) {
			messages.push(result.status === 403 ? labels.denied : labels.failed);
		}
		return messages;
	}

	function show(box, messages, cssClass) {
		if (!box) {
			return;
		}
		box.className = cssClass || '';
		box.textContent = '';
		(messages || []).forEach(function (message) {
			var line = document.createElement('div');
			line.textContent = message;
			box.appendChild(line);
		});
	}

	function labelsOf(element) {
		var d = element.dataset;
		return {
			rename: d.labelRename || 'Rename',
			remove: d.labelDelete || 'Delete',
			dialogEdit: d.labelDialogEdit || 'Edit in a dialog',
			renamePrompt: d.labelRenamePrompt || 'New name:',
			confirmDelete: d.labelConfirmDelete || 'Delete this record?',
			renamed: d.labelRenamed || 'Renamed.',
			deleted: d.labelDeleted || 'Deleted.',
			saved: d.labelSaved || 'Saved.',
			empty: d.labelEmpty || 'No records.',
			denied: d.labelDenied || 'Access denied.',
			failed: d.labelFailed || 'The request failed.',
			close: d.labelClose || 'Close'
		};
	}

	function button(text, onClick) {
		var b = document.createElement('button');
		b.type = 'button';
		b.textContent = text;
		b.addEventListener('click', onClick);
		return b;
	}

	function text(value) {
		if (value === true) {
			return '\u2713';
		}
		return value == null || value === false ? '' : String(value);
	}

	/**
	 * config: table (id), columns (property names or functions item -> text; the first links to the
	 * edit page), editParam (query parameter of the edit page, e.g. "office"), renameParams(item,
	 * name), deleteParams(item), canChange(item) (optional), dialog (optional, see dialog()) and
	 * dialogParam (query parameter of the dialog's edit URL). URLs come from the table's data-list-url,
	 * data-edit-url, data-rename-url, data-delete-url and data-dialog-edit-url; the messages go to the
	 * element "<table>-messages" and the search form is "<table>-search".
	 */
	function list(config) {
		var table = document.getElementById(config.table);
		var body = table.tBodies[0];
		var urls = table.dataset;
		var labels = labelsOf(table);
		var messages = document.getElementById(config.table + '-messages');
		var searchForm = document.getElementById(config.table + '-search');
		var query = '';

		function load() {
			send(urls.listUrl + (query ? '?' + query : ''), null).then(function (result) {
				body.textContent = '';
				var items = result.ok && result.data && result.data.items;
				if (!Array.isArray(items)) {
					show(messages, errorMessages(result, labels), 'errors');
					return;
				}
				if (!items.length) {
					var row = body.insertRow();
					var cell = row.insertCell();
					cell.colSpan = config.columns.length + 1;
					cell.textContent = labels.empty;
				}
				items.forEach(function (item) {
					addRow(item);
				});
			});
		}

		function addRow(item) {
			var row = body.insertRow();
			row.dataset.id = item.id;
			config.columns.forEach(function (column, index) {
				var cell = row.insertCell();
				var value = typeof column === 'function' ? column(item) : text(item[column]);
				if (index === 0 && urls.editUrl && config.editParam) {
					var link = document.createElement('a');
					link.href = urls.editUrl + '?' + encode(makeParam(config.editParam, item.id));
					link.textContent = value || item.id;
					cell.appendChild(link);
				} else {
					cell.textContent = value;
				}
			});
			var actions = row.insertCell();
			actions.className = 'actions';
			if (config.canChange && !config.canChange(item)) {
				return;
			}
			if (config.dialog && urls.dialogEditUrl) {
				actions.appendChild(button(labels.dialogEdit, function () {
					config.dialog.open(urls.dialogEditUrl + '?' + encode(makeParam(config.dialogParam, item.id)));
				}));
			}
			if (config.renameParams && urls.renameUrl) {
				actions.appendChild(button(labels.rename, function () {
					var name = window.prompt(labels.renamePrompt, item.name || '');
					if (name === null) {
						return;
					}
					post(urls.renameUrl, config.renameParams(item, name), labels.renamed);
				}));
			}
			if (config.deleteParams && urls.deleteUrl) {
				actions.appendChild(button(labels.remove, function () {
					if (window.confirm(labels.confirmDelete)) {
						post(urls.deleteUrl, config.deleteParams(item), labels.deleted);
					}
				}));
			}
		}

		function post(url, params, doneLabel) {
			send(url, encode(params)).then(function (result) {
				if (result.ok) {
					show(messages, [doneLabel], 'success');
					load();
				} else {
					show(messages, errorMessages(result, labels), 'errors');
				}
			});
		}

		if (searchForm) {
			searchForm.addEventListener('submit', function (event) {
				event.preventDefault();
				query = new URLSearchParams(new FormData(searchForm)).toString();
				load();
			});
		}
		load();
		return { reload: load, show: function (list, cssClass) { show(messages, list, cssClass); } };
	}

	function makeParam(name, value) {
		var params = {};
		params[name] = value;
		return params;
	}

	/**
	 * A create/edit dialog: dialogId is a <dialog> element whose data-* attributes carry the labels.
	 * open(url) loads the fragment (a form.dialog-form posting to the JSON save endpoint) into it; a
	 * save that succeeds closes it and calls onSaved, a refused one shows its messages in the
	 * fragment's ".dialog-errors" element. An answer without such a form (the access-denied page)
	 * shows its heading.
	 */
	function dialog(dialogId, onSaved) {
		var element = document.getElementById(dialogId);
		var labels = labelsOf(element);

		function open(url) {
			send(url, null).then(function (result) {
				var loaded = document.createElement('div');
				loaded.innerHTML = typeof result.data === 'string' ? result.data : '';
				var form = result.ok ? loaded.querySelector('form.dialog-form') : null;
				element.textContent = '';
				if (!form) {
					// e.g. the access-denied page: show its heading, not the whole page
					var heading = loaded.querySelector('h1');
					show(element, [heading ? heading.textContent : labels.failed], 'errors');
					element.appendChild(button(labels.close, function () { element.close(); }));
					element.showModal();
					return;
				}
				element.appendChild(form);
				var errors = form.querySelector('.dialog-errors');
				form.addEventListener('submit', function (event) {
					event.preventDefault();
					send(form.action, new URLSearchParams(new FormData(form)).toString()).then(function (saved) {
						if (saved.ok) {
							element.close();
							if (onSaved) {
								onSaved(saved.data);
							}
						} else {
							show(errors, errorMessages(saved, labels), 'errors dialog-errors');
						}
					});
				});
				Array.prototype.forEach.call(form.querySelectorAll('.dialog-cancel'), function (cancel) {
					cancel.addEventListener('click', function () { element.close(); });
				});
				element.showModal();
			});
		}

		return { open: open };
	}

	/**
	 * Person picker inside the element containerId: its ".assigned" element holds checkboxes named
	 * data-name (the bound path, e.g. "position.assignTo"), its form controls ".person-search" and
	 * ".person-search-button" look people up through data-search-url (POST
	 * searchCriteria.searchField, answering [{id, label}]) and add unticked checkboxes for them.
	 */
	function people(containerId) {
		var container = document.getElementById(containerId);
		var assigned = container.querySelector('.assigned');
		var input = container.querySelector('.person-search');
		var labels = labelsOf(container);
		var messages = container.querySelector('.person-messages');

		function has(id) {
			return Array.prototype.some.call(assigned.querySelectorAll('input[type=checkbox]'), function (box) {
				return box.value === id;
			});
		}

		function search() {
			send(container.dataset.searchUrl, encode({ 'searchCriteria.searchField': input.value })).then(function (result) {
				if (!result.ok || !Array.isArray(result.data)) {
					show(messages, errorMessages(result, labels), 'errors person-messages');
					return;
				}
				var added = 0;
				result.data.forEach(function (person) {
					if (has(person.id)) {
						return;
					}
					var label = document.createElement('label');
					var box = document.createElement('input');
					box.type = 'checkbox';
					box.name = container.dataset.name;
					box.value = person.id;
					label.appendChild(box);
					label.appendChild(document.createTextNode(' ' + person.label));
					var line = document.createElement('div');
					line.appendChild(label);
					assigned.appendChild(line);
					added++;
				});
				show(messages, added ? [] : [labels.empty], 'person-messages');
			});
		}

		container.querySelector('.person-search-button').addEventListener('click', search);
		input.addEventListener('keydown', function (event) {
			if (event.key === 'Enter') {
				event.preventDefault();
				search();
			}
		});
	}

	return { list: list, dialog: dialog, people: people, send: send, encode: encode };
}());
