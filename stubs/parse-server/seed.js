// Loads seed/<Class>.json (an array of objects) into each class that is still empty.
// Uses the master key over REST; run by stubs/start-backend.sh once the server answers.
const fs = require('fs');
const path = require('path');

const serverURL = process.env.PARSE_SERVER_URL || 'http://localhost:1337/parse';
const headers = {
  'X-Parse-Application-Id': process.env.APP_ID || 'helpmebuy',
  'X-Parse-Master-Key': process.env.MASTER_KEY || 'helpmebuy-master-key',
  'Content-Type': 'application/json',
};

async function call(method, urlPath, body) {
  const res = await fetch(serverURL + urlPath, { method, headers, body: body && JSON.stringify(body) });
  const json = await res.json();
  if (!res.ok) {
    throw new Error(`${method} ${urlPath}: ${res.status} ${JSON.stringify(json)}`);
  }
  return json;
}

async function seedClass(className, rows) {
  // Not `count`: on PostgreSQL a count without constraints is only the planner's estimate.
  const { results } = await call('GET', `/classes/${className}?limit=1`);
  if (results.length > 0) {
    console.log(`${className}: has rows already, left as is`);
    return;
  }
  for (let i = 0; i < rows.length; i += 50) {
    const requests = rows.slice(i, i + 50).map(row => ({ method: 'POST', path: `/parse/classes/${className}`, body: row }));
    const results = await call('POST', '/batch', { requests });
    const failed = results.filter(r => r.error);
    if (failed.length) {
      throw new Error(`${className}: ${JSON.stringify(failed[0].error)}`);
    }
  }
  console.log(`${className}: seeded ${rows.length} rows`);
}

// Want.IsInappropriate is read by the Discover feed (not equal to true) and written by no client:
// declared here so that the query finds wants that lack it, as on the hosted app.
async function declareWantFields() {
  const schema = await fetch(serverURL + '/schemas/Want', { headers });
  if (schema.status === 404 || (await schema.json()).code === 103) {
    await call('POST', '/schemas/Want', { className: 'Want', fields: { IsInappropriate: { type: 'Boolean' } } });
  } else {
    const { fields } = await call('GET', '/schemas/Want');
    if (!fields.IsInappropriate) {
      await call('PUT', '/schemas/Want', { className: 'Want', fields: { IsInappropriate: { type: 'Boolean' } } });
    }
  }
}

async function main() {
  await declareWantFields();
  const dir = path.join(__dirname, 'seed');
  for (const file of fs.readdirSync(dir).filter(f => f.endsWith('.json')).sort()) {
    const rows = JSON.parse(fs.readFileSync(path.join(dir, file), 'utf8'));
    await seedClass(path.basename(file, '.json'), rows);
  }
}

main().catch(err => {
  console.error(err.message || err);
  process.exit(1);
});
