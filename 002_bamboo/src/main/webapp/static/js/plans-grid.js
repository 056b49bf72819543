/*
 * A list grid for the plan and content pages: fills a table body from a JSON list endpoint
 * ({items: [...]}) and posts copy / rename / delete to the JSON endpoints. Validation errors come
 * back as 404 with a JSON list of {errorMessage}; a data group denial as 403.
 *
 * new PlansGrid({
 *   table: 'id of the table (its tbody is filled)', errors: 'id of the error box',
 *   search: 'id of a search text input' (optional),
 *   list: url, listParams: {name: value} (optional), searchParam: 'searchCriteria.searchField',
 *   columns: [function (item, grid) -> text or node, ...],
 *   copy / rename: {url: url, params: function (item, newName) -> {name: value}} (optional),
 *   remove: {url: url, params: function (item) -> {name: value}} (optional),
 *   links: function (item, grid) -> [node, ...] (optional, extra links in the action cell),
 *   messages: {empty, denied, failed, copy, rename, remove, copyPrompt, renamePrompt, removeConfirm}
 * });
 */
function PlansGrid(config) {
	this.config = config;
	this.messages = config.messages || {};
	var grid = this;
	if (config.search) {
		var input = document.getElementById(config.search);
		if (input && input.form) {
			input.form.onsubmit = function () {
				grid.load();
				return false;
			};
		}
	}
	this.load();
}

PlansGrid.encode = function (params) {
	var parts = [];
	for (var name in params) {
		if (params.hasOwnProperty(name) && params[name] !== null && params[name] !== undefined) {
			parts.push(encodeURIComponent(name) + '=' + encodeURIComponent(params[name]));
		}
	}
	return parts.join('&');
};

/** The text after the ';' of a "millis;formatted" lastModified value. */
PlansGrid.date = function (value) {
	return value ? String(value).split(';').pop() : '';
};

/** The names of a list of records, comma separated. */
PlansGrid.names = function (records) {
	var names = [];
	for (var i = 0; records && i < records.length; i++) {
		if (records[i] && records[i].name) {
			names.push(records[i].name);
		}
	}
	return names.join(', ');
};

PlansGrid.prototype.request = function (method, url, params, onOk) {
	var grid = this;
	var query = PlansGrid.encode(params || {});
	var xhr = new XMLHttpRequest();
	xhr.open(method, method === 'GET' && query ? url + '?' + query : url);
	xhr.setRequestHeader('Accept', 'application/json');
	if (method === 'POST') {
		xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
	}
	xhr.onload = function () {
		if (xhr.status === 200) {
			grid.showErrors([]);
			var data = null;
			try {
				data = xhr.responseText ? JSON.parse(xhr.responseText) : null;
			} catch (e) {
				data = null;
			}
			onOk(data);
		} else {
			grid.showErrors(grid.errorsOf(xhr));
		}
	};
	xhr.onerror = function () {
		grid.showErrors([grid.messages.failed]);
	};
	xhr.send(method === 'POST' ? query : null);
};

PlansGrid.prototype.errorsOf = function (xhr) {
	if (xhr.status === 403) {
		return [this.messages.denied];
	}
	var errors = [];
	try {
		var list = JSON.parse(xhr.responseText);
		for (var i = 0; i < list.length; i++) {
			errors.push(list[i].errorMessage);
		}
	} catch (e) {
		// not a JSON error list
	}
	return errors.length ? errors : [this.messages.failed + ' (' + xhr.status + ')'];
};

PlansGrid.prototype.showErrors = function (errors) {
	var box = document.getElementById(this.config.errors);
	if (!box) {
		return;
	}
	box.innerHTML = '';
	for (var i = 0; i < errors.length; i++) {
		var line = document.createElement('div');
		line.textContent = errors[i];
		box.appendChild(line);
	}
};

PlansGrid.prototype.load = function () {
	var grid = this;
	var config = this.config;
	var params = {};
	for (var name in (config.listParams || {})) {
		params[name] = config.listParams[name];
	}
	var input = config.search ? document.getElementById(config.search) : null;
	if (input && input.value) {
		params[config.searchParam || 'searchCriteria.searchField'] = input.value;
	}
	this.request('GET', config.list, params, function (data) {
		var body = document.getElementById(config.table).tBodies[0];
		body.innerHTML = '';
		var items = (data && data.items) || data || [];
		for (var i = 0; i < items.length; i++) {
			body.appendChild(grid.row(items[i]));
		}
		if (!items.length) {
			var row = body.insertRow(-1);
			var cell = row.insertCell(-1);
			cell.colSpan = config.columns.length + 1;
			cell.textContent = grid.messages.empty;
		}
	});
};

PlansGrid.prototype.row = function (item) {
	var row = document.createElement('tr');
	var columns = this.config.columns;
	for (var i = 0; i < columns.length; i++) {
		var cell = row.insertCell(-1);
		var content = columns[i](item, this);
		if (content && content.nodeType) {
			cell.appendChild(content);
		} else {
			cell.textContent = content === null || content === undefined ? '' : content;
		}
	}
	var actions = row.insertCell(-1);
	var nodes = this.actions(item);
	for (var j = 0; j < nodes.length; j++) {
		actions.appendChild(nodes[j]);
		actions.appendChild(document.createTextNode(' '));
	}
	return row;
};

PlansGrid.prototype.actions = function (item) {
	var grid = this;
	var config = this.config;
	var messages = this.messages;
	var nodes = config.links ? config.links(item, this) : [];
	if (config.copy) {
		nodes.push(this.button(messages.copy, function () {
			var name = window.prompt(messages.copyPrompt, item.name || '');
			if (name !== null) {
				grid.request('POST', config.copy.url, config.copy.params(item, name), function () {
					grid.load();
				});
			}
		}));
	}
	if (config.rename) {
		nodes.push(this.button(messages.rename, function () {
			var name = window.prompt(messages.renamePrompt, item.name || '');
			if (name !== null) {
				grid.request('POST', config.rename.url, config.rename.params(item, name), function () {
					grid.load();
				});
			}
		}));
	}
	if (config.remove) {
		nodes.push(this.button(messages.remove, function () {
			if (window.confirm(messages.removeConfirm + ' ' + (item.name || ''))) {
				grid.request('POST', config.remove.url, config.remove.params(item), function () {
					grid.load();
				});
			}
		}));
	}
	return nodes;
};

PlansGrid.prototype.link = function (text, href) {
	var link = document.createElement('a');
	link.href = href;
	link.textContent = text;
	return link;
};

PlansGrid.prototype.button = function (text, onclick) {
	var button = document.createElement('button');
	button.type = 'button';
	button.textContent = text;
	button.onclick = onclick;
	return button;
};
