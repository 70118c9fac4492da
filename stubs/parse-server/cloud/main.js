// Cloud code of the local Parse server. The app calls one function, `push`.
const StandInPushAdapter = require('../push-adapter');
Parse.Cloud.define('push', async request => {
  const { channels, data } = request.params;
  if (!Array.isArray(channels) || channels.some(c => typeof c !== 'string')) {
    throw new Parse.Error(Parse.Error.INVALID_JSON, 'channels must be an array of strings');
  }
  if (!data || typeof data !== 'object' || Array.isArray(data)) {
    throw new Parse.Error(Parse.Error.INVALID_JSON, 'data must be an object');
  }
  await Parse.Push.send({ channels, data }, { useMasterKey: true });
  StandInPushAdapter.record(channels, data);
  return 'success';
});
