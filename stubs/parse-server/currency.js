// Stand-in for the Yahoo-style currency rate web service (YQL yahoo.finance.xchange) the app called.
// Rates come from rates.json (units of each currency per 1 USD); the answer has the same shape:
// {"query":{"count":1,"results":{"rate":{"id":"USDEUR","Name":"USD/EUR","Rate":"0.9200"}}}}.
// An unknown pair answers with "results": null.
const rates = require('./rates.json');

function formatRate(rate) {
  return rate >= 0.1 ? rate.toFixed(4) : rate.toPrecision(4);
}

function lookup(q) {
  const match = /pair\s+in\s+\(\s*"([A-Za-z]{3})([A-Za-z]{3})"\s*\)/.exec(String(q || ''));
  if (!match) {
    return null;
  }
  const from = match[1].toUpperCase();
  const to = match[2].toUpperCase();
  if (!rates[from] || !rates[to]) {
    return null;
  }
  return { id: from + to, Name: from + '/' + to, Rate: formatRate(rates[to] / rates[from]) };
}

// The app reaches it through a Volley JSON request, which may be a GET or (with a body) a POST.
function handler(req, res) {
  const rate = lookup(req.query.q);
  res.json({
    query: rate
      ? { count: 1, created: new Date().toISOString(), lang: 'en-US', results: { rate } }
      : { count: 0, created: new Date().toISOString(), lang: 'en-US', results: null },
  });
}

module.exports = { handler, lookup };
