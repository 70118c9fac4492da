// Stand-in for the Facebook and Twitter auth checks the hosted Parse app made: any authData that has
// an `id` is accepted; nothing is sent to Facebook or Twitter.
function standIn(provider) {
  return {
    validateAuthData(authData) {
      if (authData && authData.id !== undefined && authData.id !== null && String(authData.id) !== '') {
        return Promise.resolve();
      }
      return Promise.reject(new Error(`${provider} authData needs an id`));
    },
    validateAppId() {
      return Promise.resolve();
    },
    // Runs on the adapter parse-server builds from its built-in one (`this`): replaces that one's
    // option check, which wants real app credentials, and drops the built-in Twitter adapter's
    // beforeFind, which wants an OAuth `code` and calls Twitter.
    validateOptions() {
      this.beforeFind = null;
    },
  };
}

module.exports = {
  facebook: standIn('facebook'),
  twitter: standIn('twitter'),
};
