<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ include file="/WEB-INF/views/person/script.jspf" %>
<%-- Two lists share this view:
     - People (GET /person/list.html, PersonController): model msgTypeList (ReferenceData BULK_SEND: code,
       displayName), enablePushMessaging; forms personForm, besSelectForm, bulkSendForm.
       Grid: GET /person/api/list.json?page=&per_page=&searchCriteria.searchField= (List<Person>, total in the
       Content-Range header "items=start-end/total"); keyword picklist: POST /person/api/search.json
       (searchCriteria.searchField, answers [{id,label}]); rename: POST /person/api/rename.json (fromPersonId,
       person.firstName, person.lastName); delete: POST /person/api/delete.json (person.id, errors.e34);
       bulk send: POST /person/api/bulk-send.json (bulkSendList, msgType, message; answers a text);
       active data group: GET /person/api/change-login-data-group.json?dataGroupId= ('' = all my groups).
     - Console users (GET /sysuser/list.html, SystemUserController): model userForm only.
       Grid: GET /sysuser/api/list.json ({items}); delete: POST /sysuser/api/delete.json (person.id, errors.e5);
       edit: /sysuser/edit.html?person=<id>. --%>
<c:set var="sysuserList" value="${not empty userForm and empty personForm}"/>
<c:set var="principal" value="${pageContext.request.userPrincipal.principal}"/>

<c:choose>
  <c:when test="${sysuserList}">
    <h1><spring:message code="menu.consoleUsers" text="Console users"/></h1>
    <p><spring:message code="sysuser.intro" text="Open a person to manage their console sign-in: username, status, console groups, time zone and password. Deleting here deletes the person."/></p>
  </c:when>
  <c:otherwise>
    <h1><spring:message code="menu.persons" text="People"/></h1>
    <p><a href="<c:url value='/person/new.html'/>"><spring:message code="person.new" text="New person"/></a></p>
  </c:otherwise>
</c:choose>

<div id="message"></div>

<c:if test="${not sysuserList}">
  <form id="search-form">
    <label for="keyword"><spring:message code="person.search" text="Search"/></label>
    <input type="text" id="keyword" name="searchCriteria.searchField" autocomplete="off">
    <input type="submit" value="<spring:message code='person.search' text='Search'/>">
    <button type="button" id="search-clear"><spring:message code="person.searchClear" text="Show all"/></button>
    <ul id="picklist"></ul>
  </form>

  <form id="data-group-form">
    <label for="data-group"><spring:message code="person.activeDataGroup" text="Work in data group"/></label>
    <select id="data-group" name="dataGroupId">
      <option value=""><spring:message code="person.allDataGroups" text="All my data groups"/></option>
      <c:if test="${not empty principal and not empty principal.dataGroups}">
        <c:forEach var="dataGroup" items="${principal.dataGroups}">
          <option value="<c:out value='${dataGroup.id}'/>" <c:if test="${principal.changedDataGroupId == dataGroup.id}">selected</c:if>><c:out value="${dataGroup.name}"/></option>
        </c:forEach>
      </c:if>
    </select>
    <input type="submit" value="<spring:message code='person.switchDataGroup' text='Switch'/>">
  </form>
</c:if>

<table class="list" id="grid">
  <thead>
    <tr>
      <c:if test="${not sysuserList}"><th><input type="checkbox" id="select-all" title="<spring:message code='person.selectAll' text='Select all'/>"></th></c:if>
      <th><spring:message code="person.name" text="Name"/></th>
      <th><spring:message code="admin.person.email" text="Email"/></th>
      <th><spring:message code="person.title" text="Title"/></th>
      <th><spring:message code="contact.lastModified" text="Last modified"/></th>
      <th><spring:message code="contact.actions" text="Actions"/></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>
<p id="pager" <c:if test="${sysuserList}">style="display:none"</c:if>>
  <button type="button" id="prev">&laquo; <spring:message code="person.previous" text="Previous"/></button>
  <span id="range"></span>
  <button type="button" id="next"><spring:message code="person.next" text="Next"/> &raquo;</button>
</p>

<c:if test="${not sysuserList}">
  <form id="rename-form" style="display:none">
    <h2><spring:message code="pc.rename" text="Rename"/></h2>
    <input type="hidden" name="fromPersonId">
    <table class="form">
      <tr><th><label for="rename-first"><spring:message code="admin.person.firstName" text="First name"/></label></th>
          <td><input type="text" id="rename-first" name="person.firstName"></td></tr>
      <tr><th><label for="rename-last"><spring:message code="admin.person.lastName" text="Last name"/></label></th>
          <td><input type="text" id="rename-last" name="person.lastName"></td></tr>
      <tr><th></th><td><input type="submit" value="<spring:message code='pc.rename' text='Rename'/>">
          <button type="button" id="rename-cancel"><spring:message code="pc.cancel" text="Cancel"/></button></td></tr>
    </table>
  </form>

  <h2><spring:message code="person.bulkSend" text="Send to the selected people"/></h2>
  <form id="bulk-form">
    <table class="form">
      <tr>
        <th><label for="msg-type"><spring:message code="admin.person.messageType" text="Message type"/></label></th>
        <td>
          <select id="msg-type" name="msgType">
            <option value=""></option>
            <c:forEach var="msgType" items="${msgTypeList}">
              <c:if test="${enablePushMessaging or msgType.code != 'SEND_MESSAGE'}">
                <option value="<c:out value='${msgType.code}'/>"><c:out value="${msgType.displayName}"/></option>
              </c:if>
            </c:forEach>
          </select>
        </td>
      </tr>
      <tr>
        <th><label for="bulk-message"><spring:message code="admin.person.message" text="Message"/></label></th>
        <td><textarea id="bulk-message" name="message" rows="3" cols="60"></textarea><br>
          <small><spring:message code="person.bulkSend.messageHint" text="Needed for a push message or an SMS."/></small></td>
      </tr>
      <tr><th></th><td><input type="submit" value="<spring:message code='person.bulkSend.send' text='Send'/>"></td></tr>
    </table>
  </form>
</c:if>

<script>
(function () {
	var sysuser = ${sysuserList ? 'true' : 'false'};
	var perPage = 20;
	var page = 1;
	var total = 0;
	var keyword = '';
	var tbody = document.querySelector('#grid tbody');
	var message = document.getElementById('message');
	var cols = sysuser ? 5 : 6;

	function editUrl(p) {
		return sysuser ? PC.base + '/sysuser/edit.html?person=' + encodeURIComponent(p.id)
				: PC.base + '/person/edit.html?person.id=' + encodeURIComponent(p.id);
	}

	function render(rows) {
		if (!rows.length) {
			PC.empty(tbody, cols);
			return;
		}
		tbody.textContent = '';
		rows.forEach(function (p) {
			var actions = [PC.link(PC.text.edit, editUrl(p))];
			if (p.action !== 'actionButtonViewOnly') {
				if (!sysuser) {
					actions.push(PC.button(PC.text.rename, function () { startRename(p); }));
				}
				actions.push(PC.button(PC.text.del, function () { remove(p); }));
			}
			var cells = [PC.link(p.name, editUrl(p)), p.email, p.titleName, PC.modified(p.lastModified), actions];
			if (!sysuser) {
				var box = PC.el('input', null, { type: 'checkbox', name: 'bulkSendList', value: p.id });
				cells.unshift(box);
			}
			PC.row(tbody, cells);
		});
	}

	function load() {
		if (sysuser) {
			PC.get('/sysuser/api/list.json', null, function (status, text) {
				if (!PC.ok(status, text)) {
					PC.show(message, PC.messages(status, text), false);
					return;
				}
				render(PC.items(PC.json(text)));
			});
			return;
		}
		PC.get('/person/api/list.json', { page: page, per_page: perPage, 'searchCriteria.searchField': keyword }, function (status, text, xhr) {
			if (!PC.ok(status, text)) {
				PC.show(message, PC.messages(status, text), false);
				return;
			}
			var rows = PC.items(PC.json(text));
			var range = /items=(-?\d+)-(-?\d+)\/(\d+)/.exec(xhr.getResponseHeader('Content-Range') || '');
			total = range ? parseInt(range[3], 10) : rows.length;
			render(rows);
			var from = total ? (page - 1) * perPage + 1 : 0;
			var to = Math.min(page * perPage, total);
			document.getElementById('range').textContent = from + '-' + to + ' / ' + total;
			document.getElementById('prev').disabled = page <= 1;
			document.getElementById('next').disabled = page * perPage >= total;
			var all = document.getElementById('select-all');
			if (all) {
				all.checked = false;
			}
		});
	}

	function remove(p) {
		if (!confirm(PC.text.confirmDelete + ' ' + p.name)) {
			return;
		}
		PC.post(sysuser ? '/sysuser/api/delete.json' : '/person/api/delete.json', { 'person.id': p.id }, function (status, text) {
			if (PC.report(message, status, text, PC.text.deleted)) {
				load();
			}
		});
	}

	if (!sysuser) {
		var renameForm = document.getElementById('rename-form');
		var startRename = function (p) {
			var name = p.name || '';
			var space = name.indexOf(' ');
			renameForm.elements['fromPersonId'].value = p.id;
			renameForm.elements['person.firstName'].value = space > 0 ? name.substring(0, space) : name;
			renameForm.elements['person.lastName'].value = space > 0 ? name.substring(space + 1) : '';
			renameForm.style.display = '';
			renameForm.elements['person.firstName'].focus();
		};
		renameForm.onsubmit = function (e) {
			e.preventDefault();
			PC.post('/person/api/rename.json', {
				fromPersonId: renameForm.elements['fromPersonId'].value,
				'person.firstName': renameForm.elements['person.firstName'].value,
				'person.lastName': renameForm.elements['person.lastName'].value
			}, function (status, text) {
				if (PC.report(message, status, text, PC.text.saved)) {
					renameForm.style.display = 'none';
					load();
				}
			});
		};
		document.getElementById('rename-cancel').onclick = function () { renameForm.style.display = 'none'; };

		document.getElementById('prev').onclick = function () { page--; load(); };
		document.getElementById('next').onclick = function () { page++; load(); };
		document.getElementById('select-all').onclick = function () {
			var checked = this.checked;
			Array.prototype.forEach.call(tbody.querySelectorAll('input[name=bulkSendList]'), function (b) { b.checked = checked; });
		};

		// Search: the grid is filtered by the keyword; while typing, the picklist offers matching people.
		var keywordInput = document.getElementById('keyword');
		// The search is full-text on whole words (any word matches); a * after each word also
		// matches words that start with it, so a part of a name or email is enough.
		var prefixes = function (value) {
			return value.split(/\s+/).filter(function (w) { return w; }).map(function (w) {
				return w.charAt(w.length - 1) === '*' ? w : w + '*';
			}).join(' ');
		};
		var picklist = document.getElementById('picklist');
		document.getElementById('search-form').onsubmit = function (e) {
			e.preventDefault();
			keyword = prefixes(keywordInput.value);
			page = 1;
			picklist.textContent = '';
			load();
		};
		document.getElementById('search-clear').onclick = function () {
			keywordInput.value = '';
			keyword = '';
			page = 1;
			picklist.textContent = '';
			load();
		};
		var pending = null;
		keywordInput.oninput = function () {
			clearTimeout(pending);
			var value = keywordInput.value;
			if (value.length < 2) {
				picklist.textContent = '';
				return;
			}
			pending = setTimeout(function () {
				PC.post('/person/api/search.json', { 'searchCriteria.searchField': prefixes(value) }, function (status, text) {
					picklist.textContent = '';
					if (!PC.ok(status, text)) {
						return;
					}
					PC.items(PC.json(text)).slice(0, 10).forEach(function (pick) {
						var li = PC.el('li');
						li.appendChild(PC.link(pick.label, PC.base + '/person/edit.html?person.id=' + encodeURIComponent(pick.id)));
						picklist.appendChild(li);
					});
				});
			}, 250);
		};

		document.getElementById('data-group-form').onsubmit = function (e) {
			e.preventDefault();
			PC.get('/person/api/change-login-data-group.json', { dataGroupId: document.getElementById('data-group').value }, function (status, text) {
				if (PC.report(message, status, text, PC.text.saved)) {
					page = 1;
					load();
				}
			});
		};

		document.getElementById('bulk-form').onsubmit = function (e) {
			e.preventDefault();
			var ids = Array.prototype.map.call(tbody.querySelectorAll('input[name=bulkSendList]:checked'), function (b) { return b.value; });
			PC.post('/person/api/bulk-send.json', {
				bulkSendList: ids,
				msgType: document.getElementById('msg-type').value,
				message: document.getElementById('bulk-message').value
			}, function (status, text) {
				if (PC.ok(status, text)) {
					PC.show(message, [text], true);
				} else {
					PC.show(message, PC.messages(status, text), false);
				}
			});
		};
	}

	load();
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
