// The map page's script, shared by the four maps. Each page lists its places in `places` before
// loading this file. The app is reached through the andromomap bridge, and calls
// refreshCurrentLocationMarker, hideMyLocation and closeActiveInfoWindow back.

function element(tag, text) {
    var node = document.createElement(tag);
    if (text) {
        node.textContent = text;
    }
    return node;
}

function position(lat, lon) {
    return lat.toFixed(4) + ', ' + lon.toFixed(4);
}

var list = element('ul');
var info = element('div');
var infoName = element('h2');
var infoPosition = element('p');
var navigate = element('button', 'Navigate');
var locate = element('button', 'My location');
var myLocation = element('p');

function openInfoWindow(place) {
    infoName.textContent = place.name;
    infoPosition.textContent = position(place.lat, place.lon);
    navigate.hidden = !andromomap.isNavigationAppAvailable(place.lat, place.lon);
    navigate.onclick = function () {
        andromomap.navigateToLocation(place.lat, place.lon);
    };
    info.hidden = false;
}

function closeActiveInfoWindow() {
    info.hidden = true;
}

// changed is false when the app kept the position it held: what is shown then stays.
function refreshCurrentLocationMarker(changed) {
    if ((changed || myLocation.hidden) && andromomap.isLocationAvailable()) {
        myLocation.textContent = 'You are at ' + position(andromomap.getLatitude(), andromomap.getLongitude());
        myLocation.hidden = false;
    }
}

function hideMyLocation() {
    myLocation.hidden = true;
}

places.forEach(function (place) {
    var item = element('li');
    var button = element('button', place.name);
    button.onclick = function () {
        openInfoWindow(place);
    };
    item.appendChild(button);
    list.appendChild(item);
});
info.className = 'info';
info.append(infoName, infoPosition, navigate);
locate.onclick = function () {
    andromomap.refreshCurrentLocation();
};
document.body.append(list, info, locate, myLocation);
closeActiveInfoWindow();
hideMyLocation();
refreshCurrentLocationMarker(true);
window.addEventListener('pagehide', function () {
    andromomap.stopLocationRequest();
});
