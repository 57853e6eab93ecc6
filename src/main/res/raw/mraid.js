// MRAID bridge placeholder: the ad pages that load it are not part of this app.
window.mraid = window.mraid || { getState: function () { return "default"; } };
