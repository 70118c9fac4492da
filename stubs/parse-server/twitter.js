// Stand-in for Twitter's REST API v1.1 (api.twitter.com/1.1), which the app's Twitt_Sharing posts tweets to
// through twitter4j. It posts nothing anywhere: it records each tweet in memory and answers with a minimal
// status JSON that twitter4j 3.0.6 parses. The app reaches it at the twitter_api_url setting
// (http://localhost:1337/twitter/1.1/). Mount with: app.use('/twitter', require('./twitter'));
//   POST /twitter/1.1/statuses/update.json             form field status
//   POST /twitter/1.1/statuses/update_with_media.json  multipart: status, media[] (image file)
//   GET  /twitter/recorded                             the recorded tweets, oldest first (for tests)
// The poster is taken from the OAuth header's oauth_token ("<user id>-<secret part>", as Twitter's access
// tokens and the app's ParseTwitterUtils stand-in make them).
const express = require('express');

const router = express.Router();
const recorded = [];
let nextId = 1; // tweet ids: a plain counter, kept within JSON's safe integers

const DAYS = ['Sun', 'Mon', 'Tue', 'Wed', 'Thu', 'Fri', 'Sat'];
const MONTHS = ['Jan', 'Feb', 'Mar', 'Apr', 'May', 'Jun', 'Jul', 'Aug', 'Sep', 'Oct', 'Nov', 'Dec'];

// Twitter's date format, e.g. "Wed Aug 27 13:08:45 +0000 2008" (always UTC).
function twitterDate(date) {
  const pad = n => String(n).padStart(2, '0');
  return `${DAYS[date.getUTCDay()]} ${MONTHS[date.getUTCMonth()]} ${pad(date.getUTCDate())} ` +
    `${pad(date.getUTCHours())}:${pad(date.getUTCMinutes())}:${pad(date.getUTCSeconds())} +0000 ${date.getUTCFullYear()}`;
}

// oauth_token from an "Authorization: OAuth k="v", ..." header, or null.
function oauthToken(req) {
  const match = /oauth_token="([^"]*)"/.exec(req.get('authorization') || '');
  return match ? decodeURIComponent(match[1]) : null;
}

// Fields and files of a multipart/form-data body held in a Buffer.
function parseMultipart(body, contentType) {
  const fields = {};
  const files = [];
  const match = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(contentType || '');
  if (!match || !Buffer.isBuffer(body)) {
    return { fields, files };
  }
  const delimiter = Buffer.from('--' + (match[1] || match[2]).trim());
  let start = body.indexOf(delimiter);
  while (start !== -1) {
    const partStart = start + delimiter.length;
    if (body.slice(partStart, partStart + 2).toString() === '--') {
      break; // closing delimiter
    }
    const end = body.indexOf(delimiter, partStart);
    if (end === -1) {
      break;
    }
    const part = body.slice(partStart + 2, end - 2); // drop the CRLF after the delimiter and before the next
    const headerEnd = part.indexOf('\r\n\r\n');
    if (headerEnd !== -1) {
      const headers = part.slice(0, headerEnd).toString('utf8');
      const content = part.slice(headerEnd + 4);
      const name = (/name="([^"]*)"/i.exec(headers) || [])[1];
      const filename = (/filename="([^"]*)"/i.exec(headers) || [])[1];
      const type = (/content-type:\s*([^\r\n]+)/i.exec(headers) || [])[1];
      if (filename !== undefined) {
        files.push({ name, filename, contentType: type || 'application/octet-stream', size: content.length });
      } else if (name !== undefined) {
        fields[name] = content.toString('utf8');
      }
    }
    start = end;
  }
  return { fields, files };
}

function record(req, res, text, media) {
  const token = oauthToken(req);
  const userId = /^\d+/.test(token) ? token.split('-')[0] : '1';
  const now = new Date();
  const id = String(nextId++);
  const user = {
    id: Number(userId),
    id_str: userId,
    name: 'twitter_user_' + userId,
    screen_name: 'twitter_user_' + userId,
    created_at: twitterDate(now),
  };
  recorded.push({ id, text: text || '', userId, screenName: user.screen_name, createdAt: now.toISOString(), media });
  res.json({
    created_at: twitterDate(now),
    id: Number(id),
    id_str: id,
    text: text || '',
    source: 'stand-in',
    truncated: false,
    favorited: false,
    retweeted: false,
    retweet_count: 0,
    user,
  });
}

router.post('/1.1/statuses/update.json', express.urlencoded({ extended: false }), (req, res) => {
  record(req, res, (req.body || {}).status, []);
});

router.post('/1.1/statuses/update_with_media.json',
  express.raw({ type: 'multipart/form-data', limit: '20mb' }), (req, res) => {
    const { fields, files } = parseMultipart(req.body, req.get('content-type'));
    record(req, res, fields.status, files.map(f => ({ filename: f.filename, contentType: f.contentType, size: f.size })));
  });

router.get('/recorded', (req, res) => {
  res.json(recorded);
});

module.exports = router;
