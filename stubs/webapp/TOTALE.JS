/* Stand-in web-app script (stubs/), not the real web app: the functions that the app calls, and the calls back to it. */
var RMI = {};

function callService(method, body, done) {
    var request = new XMLHttpRequest();
    request.open('POST', '../rmiservice/rmicontrol.svc/' + method);
    request.setRequestHeader('Content-Type', 'application/json; charset=UTF-8');
    request.onload = function () { done(JSON.parse(request.responseText).d); };
    body.guidSessione = RMI.guid;
    request.send(JSON.stringify(body));
}

function addItem(text, onclick) {
    var item = document.createElement('li');
    item.textContent = text;
    item.onclick = onclick;
    document.getElementById('list').appendChild(item);
}

function loadSites() {
    callService('GetAvailableSites', { userId: RMI.userId }, function (d) {
        d.sitesList.forEach(function (site) {
            addItem(site.ubicazione, function () { Android.callFromJs('#MySelectedSite<' + site.siteId + '|' + site.ubicazione + '>'); });
        });
    });
}

function groupRows(mnet) {
    return [{ Name: 'mnetid', Val: mnet.Mnet }, { Name: 'numEc', Val: mnet.EcList.length },
            { Name: 'groupid', Val: mnet.Mnet }, { Name: 'groupName', Val: mnet.NomeMnet }];
}

function loadGroups() {
    callService('GetEcList', { userId: RMI.userId, siteID: String(RMI.site) }, function (d) {
        d.forEach(function (mnet) {
            addItem(mnet.NomeMnet, function () { showGroup(mnet.Mnet, mnet.NomeMnet); Android.callFromJs('#MyGroup<' + JSON.stringify(groupRows(mnet)) + '>'); });
        });
    });
}

function showGroup(groupId, name) {
    document.getElementById('group').textContent = name;
    document.body.className = 'group';
    document.getElementById('timer').onclick = function () { Android.callFromJs('#MyTimer<' + groupId + '|WEEK' + groupId + '>'); };
}

function loadGroupsFromRmi_Mobile(mnetId, numEc, groupId) {
    showGroup(groupId, 'M-NET ' + mnetId + ' (' + numEc + ' EC)');
}

function fnsidebartoggle() {
    document.body.className = '';
}

function sendCommand(name) {
    if (confirm('Send ' + name + '?')) alert(name + ' sent');
}

function filterList(text) {
    var items = document.querySelectorAll('#list li');
    for (var i = 0; i < items.length; i++)
        items[i].style.display = items[i].textContent.toLowerCase().indexOf(text.toLowerCase()) < 0 ? 'none' : '';
}

function SearchSite(text) { filterList(text); }

function SearchGroup(text) { filterList(text); }
