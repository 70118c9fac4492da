// Cloud code of the local Parse server. The app calls one function, `push`.
const StandInPushAdapter = require('../push-adapter');
Parse.Cloud.define('push', async request => {
  const { channels, data } = request.params;
  await Parse.Push.send({ channels, data }, { useMasterKey: true });
  StandInPushAdapter.record(channels, data);
  return 'success';
});
