// Stand-in for the hosted Parse app's e-mail delivery (address verification and password-reset
// mails): it keeps each mail in memory (GET /mail/recorded) and sends nothing.
const sent = [];

module.exports = {
  sendMail: async mail => {
    sent.push(mail);
  },
  recorded: to => sent.filter(mail => !to || mail.to === to),
};
