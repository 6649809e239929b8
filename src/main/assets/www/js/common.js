/* Page functions that the native side calls with javascript:... */
var $ = window.$ || {};

function pageInit(data) {
	if (data && data.title) {
		document.getElementById("title").textContent = data.title;
	}
	if (data && data.content) {
		document.getElementById("content").textContent = data.content;
	}
	if (window.android && android.checkNavi) {
		android.checkNavi();
	}
}

$.historyBack = function () {
	android.historyBack();
};

$.historyForward = function () {
	android.historyForward();
};

$.showBack = function () {
	document.getElementById("back").style.display = "inline";
};

$.showForward = function () {
	document.getElementById("forward").style.display = "inline";
};

$.openPushNoti = function (message) {
	document.getElementById("content").textContent = JSON.stringify(message);
};

$.closePopup = function () {
	android_popup.closePopup();
};

$.openSideMenu = function () {
	android.openSideMenu();
};
